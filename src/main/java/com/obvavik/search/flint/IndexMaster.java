package com.obvavik.search.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.log.PSIndexListener;
import com.obvavik.search.help.HelpIndex;
import com.obvavik.search.queries.AutoSuggestQuery;
import com.obvavik.search.url.URLsIndex;
import com.obvavik.search.utils.SearchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.IndexManager;
import org.obvavik.flint.IndexOpenException;
import org.obvavik.flint.OpenIndexManager;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexJob.Priority;
import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.flint.log.NoOpListener;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.MultipleIndexReader;
import org.obvavik.flint.lucene.facet.FlexibleFieldFacet;
import org.obvavik.flint.lucene.facet.StringFieldFacet;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.DocumentCounter;
import org.obvavik.flint.lucene.search.FieldFacet;
import org.obvavik.flint.lucene.search.Terms;
import org.obvavik.flint.lucene.util.Bucket;
import org.obvavik.flint.lucene.util.Documents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public final class IndexMaster {

  private static final String CODEC_ERROR_MESSAGE = "Could not load codec";

  public static final String INDEXES_LOCATION = "/WEB-INF/state/index";

  /**
   * Default maximum number of open index {@value}
   */
  private static final int DEFAULT_MAX_OPEN_INDEX = 50;

  /**
   * Default maximum number of threads {@value}
   */
  private static final int DEFAULT_NB_INDEXING_THREADS = 2;

  /**
   * Default indexing delay 0.5 Seconds
   */
  private static final int DEFAULT_INDEXING_DELAY = 500;

  /**
   * Default size above which content goes to the slow lane {@value}
   */
  private static final int SLOW_INDEX_SIZE = 1000000;

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexMaster.class);

  /**
   * The only instance of index master
   */
  private static IndexMaster singleton = null;

  /** Priority of the indexing threads */
  private static final float THREAD_PRIORITY = 3f;

  private final File webapp;

  private final IndexManager indexManager;

  /**
   * The index listener.
   */
  private final IndexListener listener;

  private final PSTranslatorFactory psTranslatorFactory;

  private final ConcurrentHashMap<Long, GroupIndex> indexes = new ConcurrentHashMap<>();

  /**
   * Size above which content goes to the slow lane
   */
  private final int slowSize;

  private final @Nullable HelpIndex helpIndex;

  private final @Nullable URLsIndex urlsIndex;

  /**
   * @return the instance of the index master
   */
  public static IndexMaster getInstance() {
    // Stays unusable until initialise has run.
    if (singleton == null)
      throw new IllegalStateException("Indexing has been disabled");
    return singleton;
  }

  /**
   * Initialise the index master
   *
   * @param rootdir
   */
  public static void initialise(File rootdir) {
    // Only one initialisation is allowed; a second call throws.
    if (singleton != null)
      throw new IllegalStateException("Indexing has already been initialised");
    singleton = new IndexMaster(rootdir);
  }

  private IndexMaster(File webapp) {
    this.webapp = webapp;
    IndexListener logger = null;
    // If the index logger cannot be created, a no-op listener takes its place, so indexing goes on
    // without log messages.
    try {
      logger = new PSIndexListener();
    } catch (Exception ex) {
      logger = NoOpListener.getInstance();
      LOGGER.error("Failed to create the Index Logger so all Indexing log messages will be ignored", ex);
    }

    int maxOpenIndex = GlobalSettings.getInt("maxOpenedIndexes", DEFAULT_MAX_OPEN_INDEX);
    // Sets a process-wide limit shared by every index, not just by this instance.
    OpenIndexManager.setMaxOpenedIndexes(maxOpenIndex);

    this.listener = logger;
    int nbThreads = GlobalSettings.getInt("maxIndexingThreads", DEFAULT_NB_INDEXING_THREADS);
    int debounceDelay = GlobalSettings.getInt("debounceIndexingDelay", DEFAULT_INDEXING_DELAY);
    // The debounce delay is in milliseconds; the default is 500.
    this.indexManager = new IndexManager(new PSContentFetcher(), this.listener, nbThreads, true, debounceDelay);
    this.slowSize = GlobalSettings.getInt("slowIndexingSize", SLOW_INDEX_SIZE);
    this.psTranslatorFactory = new PSTranslatorFactory();
    this.indexManager.registerTranslatorFactory(this.psTranslatorFactory);
    this.indexManager.setDefaultTranslator(new PSTranslatorWrapper(null));
    // Set the priority of the indexing threads
    this.indexManager.setThreadPriority(Math.round(THREAD_PRIORITY));
    Catalogs.setRoot(new File(this.webapp, INDEXES_LOCATION));
    this.helpIndex = createHelpIndex();
    this.urlsIndex = createURLsIndex();

    // register listener
    ChangesManager.registerListener(new IndexChangesListener(this));
  }


// Queue commands and health check

  public boolean isIndexable(Database db, @Nullable Group group) {
    // Unlike the properties overload, this one also rejects project groups. A failure to load the
    // properties makes the group count as not indexable.
    if (group == null || "admin".equals(group.getName()) ||
                         "public".equals(group.getName()) || GroupRule.isProject(group))
        return false;
    try {
      Properties props = GroupProperties.get(db, group);
      return isIndexable(group, props);
    } catch (QueryFailedException ex) {
      LOGGER.error("Query failed when loading properties for group {}", group.getName(), ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to load properties for group {}", group.getName(), ex);
    }
    return false;
  }

  public boolean isIndexable(@Nullable Group group, @Nullable Properties props) {
    if (group != null && !"admin".equals(group.getName()) && !"public".equals(group.getName())) {
      // Archived groups are never indexable. Any disableIndexing value other than the exact string
      // "false" disables indexing, so "no" or "FALSE" also turn it off. Null properties count as
      // enabled.
      return !GroupRule.isArchived(group) && (props == null || "false".equals(props.getProperty("disableIndexing", "false")));
    }
    return false;
  }

  public boolean isIndexableServer() {
    // Server-wide switch: indexing stays on only while the group settings value is exactly
    // "false", which is its default.
    return "false".equals(Settings.getString(SettingsFile.GROUP, "disableIndexing", "false"));
  }

  /**
   * Index the XLink for all available groups.
   *
   * @param db      The database connection
   * @param xl      The XLink to index.
   * @param groups  The possible target groups.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void indexBatch(Database db, IndexBatch batch, XLink xl, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, batch, xl, groups, requester, false);
  }

  /**
   * Index the XLink for all available groups.
   *
   * @param db      The database connection
   * @param xl      The XLink to index.
   * @param groups  The possible target groups.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void index(Database db, XLink xl, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, null, xl, groups, requester, false);
  }

  /**
   * Index the file for all the possible target groups.
   *
   * @param db       The database connection
   * @param uri      The URI to index.
   * @param groups   The groups to be considered for indexing.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void indexBatch(Database db, IndexBatch batch, URI uri, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, batch, uri, null, groups, requester, false);
  }

  /**
   * Index the file for all the possible target groups.
   *
   * @param db       The database connection
   * @param uri      The URI to index.
   * @param groups   The groups to be considered for indexing.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void index(Database db, URI uri, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, null, uri, null, groups, requester, false);
  }

  /**
   * Index the file for all the possible target groups.
   *
   * @param db       The database connection
   * @param uri      The URI to index.
   * @param groups   The groups to be considered for indexing.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void indexBatch(Database db, IndexBatch batch, URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, batch, uri, releaseID, groups, requester, false);
  }

  /**
   * Index the file for all the possible target groups.
   *
   * @param db       The database connection
   * @param uri      The URI to index.
   * @param groups   The groups to be considered for indexing.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void index(Database db, URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, null, uri, releaseID, groups, requester, false);
  }

  /**
   * Index the file for all the possible target groups.
   *
   * @param db       The database connection
   * @param uri      The URI to index.
   * @param groups   The groups to be considered for indexing.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void indexUrgent(Database db, URI uri, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, null, uri, null, groups, requester, true);
  }

  /**
   * Index the file for all the possible target groups.
   *
   * @param db       The database connection
   * @param uri      The URI to index.
   * @param groups   The groups to be considered for indexing.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void indexUrgent(Database db, URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, null, uri, releaseID, groups, requester, true);
  }

  /**
   * Index the XLink for all available groups.
   *
   * @param db      The database connection
   * @param xl      The XLink to index.
   * @param groups  The possible target groups.
   * @param requester Source of the request (fileID and stylesheetID)
   */
  public void indexUrgent(Database db, XLink xl, Iterator<Group> groups, PSRequester requester) {
    launchIndexJob(db, null, xl, groups, requester, true);
  }

  void deleteUrgent(Database db, Long xlid, Iterator<Group> groups, PSRequester requester) {
    // An empty group iterator, a null ID or a null database queues nothing. The ID is built in
    // delete form, and both the comment and the task entries are removed.
    if (!groups.hasNext() || xlid == null || db == null) return;
    String cid = IndexUtils.buildCommentContentID(xlid, true);
    while (groups.hasNext()) {
      Group grp = groups.next();
      if (!isIndexable(db, grp)) continue;
      // build grouped content id
      launchIndexJob(cid, PSContentType.COMMENT, null, grp, db, null, requester, true, false);
      launchIndexJob(cid, PSContentType.TASK, null, grp, db, null, requester, true, false);
    }
  }

  /**
   * Delete the folder from the index
   *
   * @param db     The database connection
   * @param uriID  The folder id to be deleted
   * @param groups Groups to be considered
   */
  void deleteFolder(Database db, Long uriID, Iterator<Group> groups, PSRequester requester) {
    deleteURI(db, uriID, PSContentType.FOLDER, groups, requester);
  }

  /**
   * Delete the file from the index
   *
   * @param db     The database connection
   * @param uriID  The document id to be deleted
   * @param groups Groups to be considered
   */
  void deleteDocument(Database db, Long uriID, Iterator<Group> groups, PSRequester requester) {
    deleteURI(db, uriID, PSContentType.DOCUMENT, groups, requester);
  }

  private void deleteURI(Database db, Long uriid, PSContentType type, Iterator<Group> groups, PSRequester requester) {
    // The content ID is built in delete form; the content type passed in decides which kind of
    // entry is removed.
    if (!groups.hasNext() || uriid == null || db == null) return;
    String contentID = IndexUtils.buildURIContentID(uriid, true);
    while (groups.hasNext()) {
      Group grp = groups.next();
      if (!isIndexable(db, grp)) continue;
      // build grouped content id
      launchIndexJob(contentID, type, null, grp, db, null, requester, true, false);
    }
  }

  /**
   * Clear Index.
   * Issue call to clear the index of a group.
   *
   * @param groupid  The ID of the group whose index is cleared.
   * @param source   The group name the requester is cloned for.
   * @param requester Source of the request
   */
  synchronized void clearIndex(Long groupid, String source, PSRequester requester) {
    // Only an index already loaded is cleared; this never creates one. The requester is cloned for
    // the source group name.
    GroupIndex index = indexes.get(groupid);
    if (index != null) {
     this.indexManager.clear(index, requester.cloneForGroup(source), Priority.HIGH);
    }
  }

  /**
   * Clear the help index
   * @param batch
   * @param requester
   */
  public void clearHelpIndex(IndexBatch batch, PSRequester requester) {
    if (this.helpIndex != null)
      this.indexManager.clear(batch, this.helpIndex, requester, Priority.HIGH);
  }

  /**
   * Clear the urls index
   * @param batch
   * @param requester
   */
  public void clearURLsIndex(IndexBatch batch, PSRequester requester) {
    if (this.urlsIndex != null)
      this.indexManager.clear(batch, this.urlsIndex, requester, Priority.HIGH);
  }

  /**
   * Issue call to close the index for the specified group.
   *
   * @param groupid The index ID.
   */
  public void closeIndex(Long groupid) {
    // Only closes an index already loaded; the entry stays in the map.
    GroupIndex idx = indexes.get(groupid);
    if (idx != null) idx.close();
  }

  public void clearIndex(@Nullable IndexBatch batch, Database db, Group group, PSRequester requester, boolean urgent) {
    // Unlike the group-ID overload, this creates the index if it is not loaded yet.
    GroupIndex index = getIndex(db, group);
    this.indexManager.clear(batch, index, requester.cloneForGroup(group.getName()), urgent?Priority.HIGH:Priority.LOW);
  }

  /**
   * Delete the group index file
   * @param groupid The group ID of the index directory to delete
   */
  public static void removeIndexFiles(Long groupid) {
    // Get the delete the index directory
    File root = new File(Settings.getContextPath(), INDEXES_LOCATION+File.separator+groupid);
    try {
      removeIndexFiles(root);
    } catch (IOException ex) {
      LOGGER.error("Failed to delete files from index {}", root.toPath());
    }
  }

  /**
   * @return The help index
   */
  public @Nullable HelpIndex getHelpIndex() {
    return this.helpIndex;
  }

  /**
   * @return THe URLs index
   */
  public @Nullable URLsIndex getURLsIndex() {
    return this.urlsIndex;
  }

  public void release(Database db, Group group, @Nullable IndexReader reader) throws IndexException {
    if (reader == null) return;
    GroupIndex index = getIndex(db, group);
    LuceneIndexQueries.release(index, reader);
  }

  public @Nullable IndexSearcher getSearcher(Database db, Group group) throws IndexException {
    GroupIndex index = getIndex(db, group);
    return LuceneIndexQueries.grabSearcher(index);
  }

  public void release(Database db, Group group, @Nullable IndexSearcher searcher) throws IndexException {
    if (searcher == null) return;
    GroupIndex index = getIndex(db, group);
    LuceneIndexQueries.release(index, searcher);
  }

  public void releaseSilently(Database db, Group group, @Nullable IndexSearcher searcher) {
    if (searcher == null) return;
    GroupIndex index = getIndex(db, group);
    LuceneIndexQueries.releaseQuietly(index, searcher);
  }

// General Indexing *****************************************************************

  /**
   * Index the file and return the resulting XML in IXML
   *
   * @param xl         The XLink to index.
   * @param asTask
   * @param group      The group it's going to be indexed (needed to find the indexing rules)
   * @param parameters The parameters
   * @param out        The output writer
   */
  public void translateXLink(Database db, XLink xl, boolean asTask, Group group, Map<String, String> parameters,
      Writer out) throws IndexException {
    if (xl == null) throw new IllegalArgumentException("Cannot index a null XLink");
    if (!XLinkRule.isIndexable(xl))
      throw new IllegalArgumentException("Cannot index XLink with role " + xl.getContentRole());

    Content content = new XLinkContent(xl.getId(), group.getId(), asTask);
    GroupIndex index = getIndex(db, group);
    indexManager.contentToIXML(index, content, parameters, out);
  }

  /**
   * Index the file and return the resulting XML in IXML
   *
   * @param uri        The file to index.
   * @param group      The group it's going to be indexed (needed to find the indexing rules)
   * @param releaseID  The releaseID or null to use the latest version
   * @param parameters The parameters
   * @param out        The output writer
   */
  public void translate(Database db, @Nullable Group group, URI uri, Long releaseID, boolean withGroups,
      @Nullable Map<String, String> parameters, Writer out) throws IndexException {
    if (uri == null) throw new IllegalArgumentException("Cannot index a null URI");
    // index the new document/folder
    Map<String, String> params = IndexUtils.buildParameters(uri, group, releaseID);
    if (parameters != null)
      params.putAll(parameters);
    Content content = IndexUtils.toContent(uri, group == null ? null : group.getId(), releaseID, withGroups);
    // An external URI with no group goes to the URLs index; every other case uses the group index.
    LuceneIndex index = URIs.isExternal(uri) && group == null? this.urlsIndex : getIndex(db, group);
    indexManager.contentToIXML(index, content, params, out);
  }

  /**
   * Allow build documents without actually indexing the content
   * @param db        The database connection
   * @param grp      The group this index is for
   * @param uri       The URI to get the documents for
   * @return          The list of flint document objects
   */
  public List<FlintDocument> buildDocuments(Database db, Group grp, URI uri, Long releaseID, boolean withGroups, Map<String, String> parameters) throws IndexException {
    if (uri == null) throw new IllegalArgumentException("Cannot index a null URI");

    // index the new document/folder
    Map<String, String> params = IndexUtils.buildParameters(uri, grp, releaseID);
    if (parameters != null)
      params.putAll(parameters);
    Content content = IndexUtils.toContent(uri, grp == null ? null : grp.getId(), releaseID, withGroups);
    // An external URI with no group goes to the URLs index; every other case uses the group index.
    LuceneIndex index = URIs.isExternal(uri) && grp == null? this.urlsIndex : getIndex(db, grp);
    List<FlintDocument> documents = this.indexManager.contentToDocuments(index, content, params);

    // Add any additional custom fields
    Collection<FlintField> fields = index.getFields(content);
    if (!fields.isEmpty()) {
      for (FlintDocument doc : documents) {
        for (FlintField field : fields)
          doc.removeFields(field.name());
        for (FlintField field : fields)
          doc.add(field);
      }
    }

    return documents;
  }

  /**
   * Index the file and return the resulting XML in IXML
   *
   * @param uri        The file to index.
   * @param group      The group it's going to be indexed (needed to find the indexing rules)
   * @param releaseID  The releaseID or null to use the latest version
   * @param out        The output writer
   */
  public void process(@Nullable Group grp, URI uri, Long releaseID, boolean withGroups, Writer out) throws IndexException, IOException {
    if (uri == null) throw new IllegalArgumentException("Cannot index a null URI");
    Content content = IndexUtils.toContent(uri, grp == null ? null : grp.getId(), releaseID, withGroups);
    processContent(content, out);
  }

  /**
   * Index the XLink and return the resulting XML in IXML
   *
   * @param xl    The xlink to index.
   * @param asTask
   * @param out The output writer
   */
  public void process(XLink xl, boolean asTask, Group grp, Writer out) throws IndexException, IOException {
    if (xl == null) throw new IllegalArgumentException("Cannot index a null XLink");
    processContent(new XLinkContent(xl.getId(), grp.getId(), asTask), out);
  }

  private void processContent(Content content, Writer out) throws IndexException, IOException {
    // Media types without a factory translator fall back to a wrapper built for that media type.
    ContentTranslator translator = this.psTranslatorFactory.createTranslator(content.getMediaType());
    if (translator == null) {
      translator = new PSTranslatorWrapper(content.getMediaType());
    }
    Reader source = translator.translate(content);
    // A null translation is reported to the writer as an error document instead of an exception.
    if (source == null) {
      out.write("<root><status>error</status><message>Translator returned null content</message></root>");
      return;
    }
    try {
      int read;
      char[] buffer = new char[1024];
      while ((read = source.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      source.close();
    }
  }

  // Query ****************************************************************************

  /**
   * Performs a search in the specified group.
   *
   * @param db          The database connection.
   * @param grp         The group context.
   * @param predicate   The predicate for the search, contains all the search params
   * @param orderField  The field to order the results by
   * @param hitsPerPage The number of hits per page.
   * @param currentPage The page to return.
   *
   * @return The results of the search.
   *
   * @throws IndexException If anything goes wrong
   */
  public SearchResults search(Database db, Group grp, String predicate, String orderField,
      int hitsPerPage, int currentPage) throws IndexException {
    // A non-indexable group gives null without opening or creating its index.
    if (!isIndexable(db, grp)) return null;
    GroupIndex index = getIndex(db, grp);
    PredicateSearchQuery query = new PredicateSearchQuery(predicate, index.getAnalyzer(), orderField);
    SearchPaging pages = new SearchPaging();
    // Zero or negative paging values keep the SearchPaging defaults.
    if (hitsPerPage > 0) {
      pages.setHitsPerPage(hitsPerPage);
    }
    if (currentPage > 0) {
      pages.setPage(currentPage);
    }
    return LuceneIndexQueries.query(index, query, pages);
  }

  /**
   * Performs a search in the specified group.
   *
   * @param db          The database connection.
   * @param grp         The group context.
   * @param hitsPerPage The number of hits per page.
   * @param currentPage The page to return.
   *
   * @return The results of the search.
   *
   * @throws IndexException If anything goes wrong
   */
  public @Nullable SearchResults search(Database db, Group grp, SearchQuery query, int hitsPerPage, int currentPage) throws IndexException {
    if (!isIndexable(db, grp)) return null;
    GroupIndex index = getIndex(db, grp);
    SearchPaging pages = new SearchPaging();
    if (hitsPerPage > 0) {
      pages.setHitsPerPage(hitsPerPage);
    }
    if (currentPage > 0) {
      pages.setPage(currentPage);
    }
    return LuceneIndexQueries.query(index, query, pages);
  }

  /**
   * Performs a search in the specified groups.
   *
   * @param db          The database connection.
   * @param grps         The group context.
   * @param hitsPerPage The number of hits per page.
   * @param currentPage The page to return.
   *
   * @return The results of the search.
   *
   * @throws IndexException If anything goes wrong
   */
  public SearchResults search(Database db, List<Group> grps, SearchQuery query, int hitsPerPage, int currentPage) throws IndexException {
    List<Index> indexes = new ArrayList<>(grps.size());
    for (Group grp : grps) {
      // Non-indexable groups are skipped silently; a group whose index came back null is logged
      // and skipped. An empty list still runs the query, over no indexes.
      if (!isIndexable(db, grp)) continue;
      GroupIndex index = getIndex(db, grp);
      if (index != null)
        indexes.add(index);
      else
        LOGGER.warn("Failed to load index for {}", grp.getName());
    }
    SearchPaging pages = new SearchPaging();
    if (hitsPerPage > 0) {
      pages.setHitsPerPage(hitsPerPage);
    }
    if (currentPage > 0) {
      pages.setPage(currentPage);
    }
    return LuceneIndexQueries.query(indexes, query, pages);
  }

  /**
   * Get suggestions based on the indexes and fields, question and whether it is inclusive.
   * @param indexes   The indexes to search on to used the analyzer from
   * @param fields    The fields to search on,
   * @param question      The question to prefix look up
   * @param max         Max number of suggestions
   * @param andBetweenTerms If true, run as a and search, false runs as an or query
   * @param prefixLastTermOnly If true, only prefix the last term, otherwise prefix all terms, be
   *                              careful with prefixing all as it could be really slow for long
   *                              questions
   * @param filter  The filter query, must already be an Analyzed Query
   * @param predicate  A predicate string used to build a query to use as the filter
   * @throws IOException If anything goes wrong
   * @throws IndexException If anything goes wrong
   * @return A result object containing the results,
   */
  public SearchResults getSuggestions(List<Index> indexes, List<String> fields, String question, int max, boolean andBetweenTerms,
      boolean prefixLastTermOnly, Query filter, String predicate) throws IOException, IndexException {
    URLsIndex urlsIndex = null;
    Analyzer analyzer = null;
    // The analyzer comes from the first group index in the list. The URLs index analyzer is used
    // only when the list holds no group index at all.
    for (Index index : indexes) {
      if (index instanceof GroupIndex)
        analyzer = ((GroupIndex)index).getAnalyzer();
      else if (index instanceof URLsIndex)
        urlsIndex = (URLsIndex)index;
      if (analyzer != null) break;
    }

    if (analyzer == null && urlsIndex != null)
      analyzer = urlsIndex.getAnalyzer();

    if (analyzer == null) {
      LOGGER.error("Failed to load analyzer to search suggestions in {} groups!", indexes.size());
      throw new IndexException("No analyzer found", new NullPointerException());
    }
    // A clone built for query use replaces the index analyzer before any parsing.
    analyzer = IndexAnalyzers.cloneAnalyzerForQuery(analyzer);

    // Build the predicate
    Query predicateQuery = null;
    // The predicate is parsed with "pstype" as its default field, and leading wildcards are
    // refused. A predicate that fails to parse is logged and ignored, so the suggestions run
    // without it.
    if (predicate != null && !"".equals(predicate)) {
      StandardQueryParser parser = new StandardQueryParser(analyzer);
      parser.setAllowLeadingWildcard(false);
      try {
        predicateQuery = parser.parse(predicate, "pstype");
      } catch (QueryNodeException ex) {
        LOGGER.error("Unable to parse index predicate", ex);
      }
    }

    // With both a filter and a predicate, both become required clauses. With only one, that one is
    // used. With neither, the condition stays null.
    Query condition = null;
    if (predicateQuery == null && filter != null)
      condition = filter;
    else if (filter == null && predicateQuery != null)
      condition = predicateQuery;
    else if (predicateQuery != null) {
      BooleanQuery.Builder  combined = new BooleanQuery.Builder();
      SearchUtils.addMustClause(combined, filter);
      SearchUtils.addMustClause(combined, predicateQuery);
      condition = combined.build();
    }

    SearchPaging pages = new SearchPaging();
    if (max > 0)
      pages.setHitsPerPage(max);

    MultipleIndexReader multiIndexes = LuceneIndexQueries.getMultipleIndexReader(indexes);
    IndexReader reader;

    // Build the query
    AutoSuggestQuery query;
    // The reader is needed only to compute the suggestion terms. It is released before the query
    // runs; the query reads the indexes again.
    try {
      reader = multiIndexes.grab();
      query = new AutoSuggestQuery(question, fields, analyzer, condition);
      query.setPrefixLastTermOnly(prefixLastTermOnly);
      query.setUnionTermResults(!andBetweenTerms);
      query.compute(reader);
    } finally {
      multiIndexes.releaseSilently();
    }

    // Execute query
    try {
      return LuceneIndexQueries.query(indexes, query, pages);
    } catch (IndexSearcher.TooManyClauses ex) {
      throw new IndexException("Failed to run suggest query because of too many prefixes", ex);
    }
  }

  // Terms ****************************************************************************

  /**
   * Return a number of possible terms that complete the specified prefix.
   *
   * @param index  Index to search
   * @param fields    The fields
   * @param text    The prefix text
   * @param max       Max number of values to be returned
   *
   * @throws IOException    Should an I/O error occur.
   * @throws IndexException If any other error occur
   *
   * @return A list of possible matches, empty if none were found.
   */
  public List<Term> getPrefixTerms(Index index, List<String> fields, String text, long max) throws IOException, IndexException {
    IndexReader reader = null;
    List<Term> terms = new ArrayList<>();
    try {
      reader = LuceneIndexQueries.grabReader(index);
      for (String field : fields) {
        for (String value: Terms.prefix(reader, new Term(field, text))) {
          terms.add(new Term(field, value));
          // The size is compared with max only for equality, so a max of zero or less never
          // matches and every matching term is returned.
          if (terms.size() == max)
            return terms;
        }
      }

    } finally {
      LuceneIndexQueries.releaseQuietly(index, reader);
    }
    return terms;
  }

  /**
   * Return a number of possible terms that complete the specified prefix.
   *
   * @param indexes  Indexes to search
   * @param fields    The fields
   * @param text    The prefix text
   * @param max       Max number of values to be returned
   *
   * @throws IOException    Should an I/O error occur.
   * @throws IndexException If any other error occur
   *
   * @return A list of possible matches, empty if none were found.
   */
  public List<Term> getPrefixTerms(List<Index> indexes, List<String> fields, String text, long max) throws IOException, IndexException {
    // A single index bypasses the multi-index reader.
    if (indexes.size() == 1)
      return getPrefixTerms(indexes.get(0), fields, text, max);

    MultipleIndexReader reader = null;
    List<Term> terms = new ArrayList<>();
    try {
      reader = LuceneIndexQueries.getMultipleIndexReader(indexes);
      for (String field : fields) {
        for (String value: Terms.prefix(reader.grab(), new Term(field, text))) {
          terms.add(new Term(field, value));
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      if (reader != null) reader.releaseSilently();
    }
    return terms;
  }

  /**
   * Similar terms search
   * @param index      The index to run the search on
   * @param fields        The fields
   * @param text        The search term
   * @param similarity    The max edit distance, capped at 2; no terms are returned if zero or less
   * @param max           The max number of returned terms
   * @throws IOException    Any IO exception
   * @throws IndexException Any Index exception
   * @return  The list of Terms
   */
  public List<Term > getSimilarTerms(Index index, List<String> fields, String text, int similarity, long max)
      throws IOException, IndexException {
    IndexReader reader = null;
    List<Term> terms = new ArrayList<>();
    // A similarity of zero or less returns an empty list before any reader is grabbed. Values
    // above 2 are capped at 2.
    if (similarity <= 0)
      return terms;
    try {
      reader = LuceneIndexQueries.grabReader(index);
      for (String field : fields) {
        List<String> values = new ArrayList <>();
        Terms.fuzzy(reader, values, new Term(field, text), Math.min(similarity, 2));
        for (String value: values) {
          terms.add(new Term(field, value));
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      LuceneIndexQueries.releaseQuietly(index, reader);
    }
    return terms;
  }

  /**
   * Similar terms search
   * @param indexes      The indexes to run the search on
   * @param fields        The fields
   * @param text        The search term
   * @param similarity    The max edit distance, capped at 2; no terms are returned if zero or less
   * @param max           The max number of returned terms
   * @throws IOException    Any IO exception
   * @throws IndexException Any Index exception
   * @return  The list of Terms
   */
  public List<Term > getSimilarTerms(List<Index> indexes, List<String> fields, String text, int similarity, long max)
      throws IOException, IndexException {
    if (indexes.size() == 1)
      return getSimilarTerms(indexes.get(0), fields, text, similarity, max);

    List<Term> terms = new ArrayList<>();
    // Checked after the single-index shortcut, which applies the same rule itself.
    if (similarity <= 0)
      return terms;

    MultipleIndexReader reader = null;
    try {
      reader = LuceneIndexQueries.getMultipleIndexReader(indexes);
      for (String field : fields) {
        List<String> values = new ArrayList <>();
        Terms.fuzzy(reader.grab(), values, new Term(field, text), Math.min(similarity, 2));
        for (String value: values) {
          terms.add(new Term(field, value));
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      if (reader != null) reader.releaseSilently();
    }
    return terms;
  }

  /**
   * Simple facet
   * @param db
   * @param group
   * @param field
   * @return
   * @throws IndexException
   */
  public FieldFacet computeFieldFacet(Database db, Group group, String field, Query base) throws IndexException, IOException {
    GroupIndex index = getIndex(db, group);
    IndexReader reader = LuceneIndexQueries.grabReader(index);
    FieldFacet facet;
    try {
      // The facet is set up from the reader, and the reader is released before the facet is
      // computed through a separate searcher.
      facet = FieldFacet.newFacet(field, reader);
    } finally {
      LuceneIndexQueries.release(index, reader);
    }
    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    try {
      facet.compute(searcher, base);
    } finally {
      LuceneIndexQueries.release(index, searcher);
    }
    return facet;
  }

  /**
   * Simple facet
   * @param db
   * @param group
   * @param field
   * @param filterField
   * @param filterValue
   * @return
   */
  public LinkedHashMap<String, Integer> getFieldValues(Database db, Group group, String field,
      @Nullable String filterField, @Nullable String filterValue, int maxValues) {
    GroupIndex index = getIndex(db, group);
    if (index == null)
      return new LinkedHashMap<>();
    IndexSearcher searcher = null;
    try {
      searcher = LuceneIndexQueries.grabSearcher(index);
      // The filter applies only when both the field and the value are given; otherwise all
      // documents are counted.
      Query base = filterField != null && filterValue != null ?
          new TermQuery(new Term(filterField, filterValue)) :
            new MatchAllDocsQuery();
      FlexibleFieldFacet facet = StringFieldFacet.newFacet(field);
      facet.compute(searcher, base, maxValues);
      Bucket<String> values = facet.getValues();
      if (values == null)
        return new LinkedHashMap<>();

      LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
      for (Bucket.Entry<String> e : values.entrySet()) {
        result.put(e.item(), e.count());
      }
      return result;
    } catch (IOException ex) {
      LOGGER.warn("Failed to compute field values for '{}' in group {}", field, group.getName(), ex);
      return new LinkedHashMap<>();
    } finally {
      if (searcher != null)
        LuceneIndexQueries.releaseQuietly(index, searcher);
    }
  }



// Utilities ************************************************************************

  /**
   * Write the status of the jobs in the order
   *
   * @param db
   * @param group
   * @param out
   */
  public void writeIndexStatus(@Nullable Database db, @Nullable Group group, UniversalPrinter out) {
    if (group != null && db != null)
      loadStatus(getIndex(db, group), out);
    else
      loadStatus(null, out);
  }

  /**
   * Get the status information for index manager
   *
   * @return the status of the index manager
   */
  public List<IndexJob> getIndexJobs(Database db, @Nullable Group group) {
    if (group == null) {
      return this.indexManager.getStatus();
    } else {
      GroupIndex index = getIndex(db, group);
      return this.indexManager.getStatus(index);
    }
  }

  /**
   * Indicates if the URI should be ignores
   *
   * @param path
   * @return true if the URI should stay out of the index
   */
  public static boolean shouldIgnoreURI(String path) {
    // Ignore /servlet on Site Prefix
    String siteprefix = GlobalSettings.getSitePrefix();
    return path.startsWith(siteprefix + "/servlet/com.obvavik.general");
  }

  public synchronized void updateIndex(Group group, Database db) {
    if (group == null) return;
    // Fetching first makes sure an index exists, creating one if needed. It is then closed and
    // evicted, and the reopen builds a fresh one that re-reads the owner directory's analyzer and
    // the group properties.
    GroupIndex index = getIndex(db, group);
    // close the origin
    index.close();

    // remove the old one, so new one will be picked up
    indexes.remove(group.getId());

    // reopen the index
    getIndex(db, group);
  }

  /**
   * Updates all the indexes that use this template
   * @param template  The template URI to check
   * @param db        The database to use to reindex
   */
  public void updateTemplateIndexes(String template, Database db) {
    IndexMaster master = IndexMaster.getInstance();
    try {
      Collection<Group > groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, template);
      for (Group group : groups) {
        master.updateIndex(group, db);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load groups with template {}: {}", template, ex.getMessage());
    }
  }

// Question and Autosuggest ****************************************************************

  /**
   * Build a new question item
   * @param group The group whose index analyzer is used
   * @param question  The question string to analyze
   * @return  A new question object
   */
  public Question newQuestion(Database db, Group group, List<String> fields, String question) {
    GroupIndex index = getIndex(db, group);
    return new Question.Builder().question(question).fields(fields).analyzerAndCatalog(index.getAnalyzer(), null).build();
  }

  /**
   * Calculate similar questions
   * @param db connection
   *
   * @param group The group whose index is used
   * @param question  An existing question object
   * @return  A list of similar questions, ordered by similarity to question
   * @throws IOException  Any IO exception
   * @throws IndexException Any Index exception
   */
  public @Nullable List<Question> similar(Database db, Group group, @Nullable Question question) throws IOException, IndexException {
    if (question == null) return null;
    GroupIndex index = getIndex(db, group);
    IndexReader reader =LuceneIndexQueries.grabReader(index);
    List<Question> similar;
    try {
      similar = question.similar(reader);
    } finally {
      LuceneIndexQueries.release(index, reader);
    }
    return similar;
  }

  /**
   * Count a query
   * @param group
   * @param query
   * @return
   * @throws IOException
   * @throws IndexException
   */
  public int count(Database db, Group group, Query query) throws IOException, IndexException {
    GroupIndex index =  getIndex(db, group);
    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    try {
      return Documents.count(searcher, query);
    } finally {
      LuceneIndexQueries.release(index, searcher);
    }
  }
  /**
   * Calculate similar questions
   * @param group The group whose index is used
   * @param question  An existing question object
   * @param size  The size of the bucket
   * @return  A bucket of similar questions with their document counts
   * @throws IOException  Any IO exception
   * @throws IndexException Any Index exception
   */
  public @Nullable Bucket<Question> similar(Database db, Group group, @Nullable Question question, int size) throws IOException, IndexException {
    // The reader is released before the searcher is grabbed, so the two hold the index one after
    // the other, never together.
    if (question == null) return null;
    GroupIndex index = getIndex(db, group);
    IndexReader reader =LuceneIndexQueries.grabReader(index);
    List<Question> similar;
    try {
      similar = question.similar(reader);
    } finally {
      LuceneIndexQueries.release(index, reader);
    }
    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    Bucket<Question> bucket = new Bucket <>(size);
    try {
      for (Question s : similar) {
        DocumentCounter counter = new DocumentCounter();
        searcher.search(s.toQuery(), counter);
        bucket.add(s, counter.getCount());
      }
    } finally {
      LuceneIndexQueries.release(index, searcher);
    }
    return bucket;
  }

  /**
   * Calculate similar questions
   * @param indexes The indexes to generate the question for
   * @param question  An existing question object
   * @param size  The size of the bucket
   * @return  A bucket of similar questions with their document counts
   * @throws IOException  Any IO exception
   * @throws IndexException Any Index exception
   */
  public @Nullable Bucket<Question> similar(List<Index> indexes, @Nullable Question question, int size) throws IOException, IndexException {
    if (question == null) return null;
    MultipleIndexReader multiIndexes = LuceneIndexQueries.getMultipleIndexReader(indexes);
    try {
      IndexReader reader = multiIndexes.grab();
      List<Question> similar = question.similar(reader);
      IndexSearcher searcher = new IndexSearcher(reader);
      Bucket<Question> bucket = new Bucket <>(size);
      for (Question s : similar) {
        // Questions without a query are skipped here; the per-group overload does not check for
        // that.
        if (s.toQuery() != null) {
          DocumentCounter counter = new DocumentCounter();
          searcher.search(s.toQuery(), counter);
          bucket.add(s, counter.getCount());
        }
      }
      return bucket;
    } finally {
      multiIndexes.releaseSilently();
    }
  }
// Listeners ************************************************************************

  /**
   * @return the listener
   */
  public IndexListener getListener() {
    return this.listener;
  }


// Admin only ************************************************************************

  /**
   * Return the catalog name for a group index
   *
   * @param groupID The groupID
   * @return The catalog string
   */
  public @Nullable String getCatalog(@Nullable Long groupID) {
    // Read only from indexes already loaded; this never opens one.
    GroupIndex index = groupID == null ? null : indexes.get(groupID);
    return index == null ? null : index.getCatalog();
  }

  /**
   * Index the document
   * @param path
   * @param batch
   * @param requester
   */
  public boolean indexHelpDocument(String path, IndexBatch batch, PSRequester requester) {
    if (this.helpIndex == null) return false;
    PSContentType ctype = PSContentType.DOCUMENT;
    Priority priority = Priority.LOW;
    Map<String, String> params = new HashMap<>();
    params.put("psid-field-value", path);
    // Help documents are indexed under the path as their ID and the fixed group name "~help".
    params.put("groupname", "~help");
    this.indexManager.indexBatch(batch, path, ctype, this.helpIndex, requester, priority, false, params);
    return true;
  }


  public boolean indexURL(Long uriid, boolean delete, @Nullable IndexBatch batch, PSRequester requester) {
    // URL indexing is skipped when the server-wide switch is off or when the URLs index could not
    // be opened. False tells the caller that nothing was queued.
    if (this.urlsIndex == null || !isIndexableServer()) return false;
    String id = IndexUtils.buildURIContentID(uriid, delete);
    PSContentType ctype = PSContentType.URL;
    Priority priority = Priority.LOW;
    Map<String, String> params = new HashMap<>();
    params.put("psid-field-value", String.valueOf(uriid));
    this.indexManager.indexBatch(batch, id, ctype, this.urlsIndex, requester, priority, false, params);
    return true;
  }

  private void launchIndexJob(Database db, @Nullable IndexBatch batch, XLink xl, Iterator<Group> grps, PSRequester requester, boolean urgent) {
    if (!grps.hasNext() || xl == null || db == null) return;
    // Only XLinks with an indexable role that are accepted get queued.
    if (!XLinkRule.isIndexable(xl) || !xl.isAccepted()) return;

    // build grouped content id
    String cid = IndexUtils.buildCommentContentID(xl.getId(), false);
    while (grps.hasNext()) {
      Group grp = grps.next();
      if (!isIndexable(db, grp)) continue;
      // do both comment and task
      launchIndexJob(cid, PSContentType.COMMENT, batch, grp, db, null, requester, urgent, false);
      launchIndexJob(cid, PSContentType.TASK, batch, grp, db, null, requester, urgent, false);
    }
  }

  private void launchIndexJob(Database db, @Nullable IndexBatch batch, URI uri, @Nullable Long releaseID, Iterator<Group> grps, PSRequester requester, boolean urgent) {
    if (!grps.hasNext() || uri == null || db == null) return;
    // Release versions of folders are never indexed, and neither are paths under the site prefix's
    // general servlet.
    if (IndexMaster.shouldIgnoreURI(uri.getPath()) || (releaseID != null && URIRule.isFolder(uri))) return;
    // Also check indexing is allowed on the specific groups

    List<Group> allgroups = new ArrayList<>();
    while (grps.hasNext()) {
      Group grp = grps.next();
      if (!isIndexable(db, grp)) continue;
      try {
        // Versions are indexed only when the group's indexVersions property is set to something
        // other than "false". It defaults to "false", so release IDs are skipped unless a group
        // opts in. A group whose properties cannot be loaded is left out.
        if (releaseID != null && "false".equals(GroupProperties.get(db, grp).getProperty("indexVersions", "false"))) continue;
      } catch (QueryFailedException | IOException ex) {
        LOGGER.error("Failed to load group properties for {}, versions will not be indexed", grp.getName(), ex);
        continue;
      }
      allgroups.add(grp);
    }
    // The slow-lane flag, content ID and content type depend only on the URI, so they are computed
    // once and shared across groups. The parameters are rebuilt per group.
    boolean slowLane = isSlowLane(uri);
    String cid = IndexUtils.buildURIContentID(uri.getId(), releaseID, false);
    PSContentType ctype = IndexUtils.toContentType(uri);
    for (Group grp : allgroups) {
      launchIndexJob(cid, ctype, batch, grp, db, IndexUtils.buildParameters(uri, grp, releaseID), requester, urgent, slowLane);
    }
  }

  void launchIndexJob(String contentid, PSContentType ctype, @Nullable IndexBatch batch, Group group, Database db,
      @Nullable Map<String, String> params,
      PSRequester requester, boolean urgent, boolean slowLane) {
    // Null content IDs, content types or groups queue nothing.
    if (contentid == null || ctype == null || group == null) return;
    Priority priority = urgent ? Priority.HIGH : Priority.LOW;

    GroupIndex index = getIndex(db, group);
    // The requester is cloned per group name, so each queued job carries its own group.
    PSRequester cloned = requester.cloneForGroup(group.getName());
    // A batch job is added to the batch; without a batch it is queued as a standalone job.
    if (batch != null) {
      this.indexManager.indexBatch(batch, contentid, ctype, index, cloned, priority, false, slowLane, params);
    } else {
      this.indexManager.index(contentid, ctype, index, cloned, priority, slowLane, params);
      // Check whether to increment a clear job
      if (urgent) {
        // An urgent single job is also queued into every pending batch clear job on this index, at
        // low priority under that batch's requester. The batch total is raised before each add, so
        // the batch's progress count includes the extra item.
        this.indexManager.getStatus(index).stream()
          .filter(job -> job.isBatch() && job.isClearJob()).forEach(job -> {
            job.getBatch().increaseTotal();
            this.indexManager.indexBatch(job.getBatch(), contentid, ctype, index, job.getRequester(), Priority.LOW, false, slowLane, params);
          });
      }
    }
  }

  private void loadStatus(@Nullable GroupIndex index, UniversalPrinter out) {
    List<IndexJob> jobs = this.indexManager.getStatus(index);
    out.startObject("status");
    if (index != null) {
      out.startObject("index");
      out.field("groupid", index.getIndexID());
      out.endObject();
    }
    out.startObject("jobs");
    out.field("total", jobs.size());
    // Jobs are counted per content type; each count is written under the type name in lower case.
    Map<ContentType, Integer> counts = new HashMap<ContentType, Integer>();
    for (IndexJob job : jobs) {
      counts.put(job.getContentType(),
          !counts.containsKey(job.getContentType()) ? 1 : 1 + counts.get(job.getContentType()));
    }
    for (Map.Entry<ContentType, Integer> ct : counts.entrySet()) {
      out.field(ct.getKey().toString().toLowerCase(), ct.getValue());
    }
    out.endObject();
    out.endObject();
    out.flush();
  }

// Manage Index

  /**
   * Issue call to list all the loaded group indexes.
   *
   * @return An unmodifiable collection of all loaded group indexes.
   */
  public synchronized Collection <GroupIndex> ListIndex() {
    return Collections.unmodifiableCollection(indexes.values());
  }

  /**
   * Returns the index for the specified group and template or null if no index can be created properly.
   *
   * @param db     The database to load group properties from
   * @param group  The group.
   * @return The Index object for this group or <code>null</code> if this group is no indexable
   */
  public synchronized @Nullable GroupIndex getIndex(Database db, Group group) {
    return getIndex(db, group, true);
  }

  /**
   * Issue call to delete an existing group index.
   *
   * @param grpid The group id.
   */
  public void removeIndex(long grpid) {
    // The index is evicted and closed before its files are deleted, so no open index still holds
    // them.
    GroupIndex index = indexes.remove(grpid);
    if (index != null) index.close();
    File dir = getIndexDirectory(grpid);
    if (dir.exists()) {
      try {
        IndexMaster.removeIndexFiles(dir);
        // Deleting the directory itself fails if anything is left inside; the error is logged, not
        // thrown.
        Files.delete(dir.toPath());
      } catch (IOException ex) {
        LOGGER.error("Failed to delete index files for index {}", grpid, ex);
      }
    }
  }

  /**
   * Returns the index for the specified group and template or null if no index can be created properly.
   *
   * @param db     The database to load group properties from
   * @param group  The group.
   * @return The Index object for this group or <code>null</code> if this group is no indexable
   */
  public @Nullable GroupIndex getIndex(Database db, Group group, boolean firstTime) {
    if (group == null) throw new IllegalArgumentException("Failed to create index as group is null");

    // Indexes are created on first request and cached by group ID. The two-argument overload holds
    // the instance lock around this, but this overload takes no lock itself.
    GroupIndex index = indexes.get(group.getId());
    if (index == null) {
      File dir = getIndexDirectory(group.getId());
      if (!dir.exists() && !dir.mkdirs()) {
        throw new IllegalArgumentException("Failed to create index directory " + dir.getAbsolutePath());
      }
      // A path that already exists as a plain file gets past the mkdirs check, so this second
      // check rejects it.
      if (!dir.exists() || !dir.isDirectory()) {
        throw new IllegalArgumentException("Invalid index directory " + dir.getAbsolutePath());
      }
      try {
        // Create the analyzer
        Analyzer analyzer = IndexAnalyzers.getAnalyzer(group.getOwnerDirectory());
        // Create new index
        index = new GroupIndex(dir, group, analyzer, this.webapp);
      } catch (IndexOpenException ex) {
        // An index that cannot be opened gets exactly one retry after a one-second pause; the
        // retry passes firstTime false. A second failure is rethrown as IllegalArgumentException.
        if (firstTime) {
          try {
            // Pause for 1 second and retry
            Thread.sleep(1000L);
          } catch (InterruptedException e) {
            LOGGER.warn("Failed to wait 2s for other index to be created");
          }
          return getIndex(db, group, false);
        }
        // Failed to create index
        throw new IllegalArgumentException("Failed to create index already in use", ex);
      } catch (IllegalArgumentException ex) {
        // A codec error on the first attempt clears the directory's files and retries once. If the
        // files cannot be deleted, the result is null rather than an exception. Any other
        // IllegalArgumentException is rethrown unchanged.
        if (firstTime && ex.getMessage() != null && ex.getMessage().contains(CODEC_ERROR_MESSAGE)) {
          try {
            IndexMaster.removeIndexFiles(dir);
            LOGGER.error("Cleared group index as it was incompatible. Group {} must be reindexed.", group.getName());
            return getIndex(db, group, false);
          } catch (IOException ioEx) {
            LOGGER.error("Failed to delete old group index. Group search is disabled.");
            return null;
          }
        }
        throw ex;
      } catch (IndexException ex) {
        // Failed to create index
        throw new IllegalArgumentException(ex.getMessage(), ex);
      } catch (IOException ex) {
        // Failed to create index
        throw new IllegalArgumentException("Failed to read index definition " + ex.getMessage());
      } catch (SAXException ex) {
        // Failed to create index
        throw new IllegalArgumentException("Failed to parse index definition " + ex.getMessage());
      }
      // The index is cached only after it was built. This happens before the properties are loaded
      // because reloadGroupProperties finds the index through the map.
      indexes.put(group.getId(), index);

      // Load the properties and add them to the index
      reloadGroupProperties(group, db);

    } // Did not exist
    return index;
  }

  void reloadGroupProperties(Group group, Database db) {
    GroupIndex index = indexes.get(group.getId());
    if (index != null) {
      try {
        Properties props = GroupProperties.get(db, group);
        String propValue = props.getProperty("indexXFields", "false");
        index.addParameters(Collections.singletonMap("ps-indexXFields", propValue));
      } catch (QueryFailedException | IOException ex) {
        LOGGER.warn("Failed to load group properties for {}", group.getName(), ex);
      }
    }
  }


// Destroy/Close/Stop ***************************************************************

  /** Save all catalogs and stop the index manager. **/
  public void destroy() {
    // Save all catalogs.
    Catalogs.saveAll();
    this.indexManager.stop();
  }

// Private helpers ******************************************************************

  /**
   * Return true if this URI is to be consider in the slow lane as defined in the global settings
   * @param uri
   * @return
   */
  boolean isSlowLane(URI uri) {
    // Only internal, non-PSML, non-folder files go to the slow lane, and only when their size is
    // unknown or strictly above slowSize. With the default of 1000000, a size of 1000001 is slow
    // and 1000000 is not.
    return !URIRule.isPSML(uri) &&
           !URIRule.isFolder(uri) &&
           !URIs.isExternal(uri) &&
           (uri.getSize() == null || uri.getSize() > this.slowSize);
  }

  /**
   * Create the index directory path name and get the actual directory from the path.
   *
   * @param grpid The group id.
   */
  private File getIndexDirectory(long grpid) {
    return new File(this.webapp, INDEXES_LOCATION + "/" + grpid);
  }

  /**
   * Open the help index
   * @return The help index or null
   */
  private @Nullable HelpIndex createHelpIndex() {
    return createHelpIndex(true);
  }

  /**
   * A codec error clears the help directory and retries once. Every other failure disables help
   * search by returning null.
   */
  private @Nullable HelpIndex createHelpIndex(boolean firstTime) {
    File dir = new File(this.webapp, INDEXES_LOCATION + "/help");
    if (!dir.exists() && !dir.mkdirs()) {
      LOGGER.error("Failed to create index directory {} for help content help search will be disabled", dir.getAbsolutePath());
      return null;
    }
    try {
      // Create the analyzer
      Analyzer analyzer = IndexAnalyzers.getAnalyzer("default");
      return new HelpIndex(dir, analyzer);
    } catch (IllegalArgumentException ex) {
      if (firstTime && ex.getMessage() != null && ex.getMessage().contains(CODEC_ERROR_MESSAGE)) {
        try {
          IndexMaster.removeIndexFiles(dir);
          LOGGER.error("Cleared help index as it was incompatible. Help must be reindexed.");
          return createHelpIndex(false);
        } catch (IOException ioEx) {
          LOGGER.error("Failed to delete old help index. Help search is disabled.");
          return null;
        }
      }
      LOGGER.error("Failed to create help index. Help search is disabled.", ex);
    } catch (IOException | SAXException | IndexException ex) {
      LOGGER.error("Failed to create help index. Help search is disabled.", ex);
    }
    return null;
  }

  /**
   * Open the urls index
   * @return The urls index or null
   */
  private @Nullable URLsIndex createURLsIndex() {
    return createURLsIndex(true);
  }

  /**
   * A codec error clears the URLs directory and retries once. Every other failure disables URL
   * search by returning null.
   */
  private @Nullable URLsIndex createURLsIndex(boolean firstTime) {
    File dir = new File(this.webapp, INDEXES_LOCATION + "/urls");
    if (!dir.exists() && !dir.mkdirs()) {
      LOGGER.error("Failed to create index directory {} for urls", dir.getAbsolutePath());
      return null;
    }
    try {
      // Create the analyzer
      Analyzer analyzer = IndexAnalyzers.getAnalyzer("default");
      return new URLsIndex(dir, analyzer);
    } catch (IllegalArgumentException ex) {
      if (firstTime && ex.getMessage() != null && ex.getMessage().contains(CODEC_ERROR_MESSAGE)) {
        try {
          IndexMaster.removeIndexFiles(dir);
          LOGGER.error("Cleared URLs index as it was incompatible. URLs must be reindexed.");
          return createURLsIndex(false);
        } catch (IOException ioEx) {
          LOGGER.error("Failed to delete old URLs index. URLs search is disabled.");
          return null;
        }
      }
      LOGGER.error("Failed to create URLs index. URLs search is disabled.", ex);
    } catch (IOException | SAXException | IndexException ex) {
      LOGGER.error("Failed to create URLs index. URLs search is disabled.", ex);
    }
    return null;
  }

  /**
   * Clear the directory of lucene index files.
   * This is used when the codecs are not recognized in order to regenerate them correctly.
   *
   * @param dir The index directory
   * @throws IOException If a file could not be deleted
   */
  private static void removeIndexFiles(@Nullable File dir) throws IOException {
    // Only top-level entries are deleted. A non-empty subdirectory makes Files.delete throw, which
    // stops the loop and leaves the remaining files in place.
    if (dir == null || !dir.exists() || !dir.isDirectory()) return;
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        Files.delete(file.toPath());
      }
    }
  }
}
