package com.obvavik.search.utils;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.IndexUtils;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared code for indexing-based threads
 */
public class IndexingThreadBase extends ProcessThread {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexingThreadBase.class);

  public enum INDEXTYPE { DOCUMENT, COMMENT, VERSION }

  protected static final String SITE_PREFIX = GlobalSettings.getSitePrefix();

  /**
   * Number of URIs to index
   */
  protected int total = 0;

  /**
   * Number of URIs added to index
   */
  protected int alreadyDone = 0;

  /**
   * Requester for this indexing process
   */
  protected final PSRequester requester;

  protected List<String> indexIgnoreFolders = new ArrayList<>();


  /**
   * Type of files to be indexed
   */
  protected final List<INDEXTYPE> typesToIndex = new ArrayList<>();

  /**
   * Creates a new process thread
   * @param username The user that launched/owns this thread
   * @param name     A human-readable name for this thread
   * @param group    Optional group (<code>null</code> for whole site)
   */
  protected IndexingThreadBase(String username, String name, @Nullable Group group) {
    super(username, name, group);
    this.requester = new PSRequester(name);
  }

  /**
   * Does nothing by default.
   */
  public void process() {}

  /**
   * Shared method to index comments and workflows for a processing thread
   *
   * @param comments The comments to index.
   * @param group The group for which the comments are indexed
   * @param batch The indexing batch
   * @param db The database to use
   *
   * @return <code>false</code> if the thread was cancelled
   */
  protected boolean indexComments(@Nullable Collection<XLink> comments, Group group, IndexBatch batch, Database db) {
    // Null or empty input counts as not cancelled, so callers carry on.
    if (comments == null || comments.isEmpty()) return true;

    IndexMaster master = IndexMaster.getInstance();
    Collection<Group> grps = Collections.singleton(group);
    for (XLink comment : comments) {
      // A fresh iterator is made for each call, since an iterator over the single group can be
      // consumed only once.
      master.indexBatch(db, batch, comment, grps.iterator(), this.requester);
      updateStatus(ProcessStage.Status.INPROGRESS, "Added "+("Workflow".equals(comment.getContentRole()) ? "workflow " : "comment ")+comment.getId());
      alreadyDone++;
      alreadyDone++;
      // Stop if the thread was cancelled
      if (wasCancelled())
        return false;
    }
    return true;
  }

  /**
   * Share code to index versions
   * @param versions The versions to index
   * @param group The group for which the versions are indexed
   * @param batch The indexing batch
   * @param db The database to use
   *
   * @return <code>false</code> if the thread was cancelled
   */
  protected boolean indexVersions(@Nullable Map<Long, URI> versions, Group group, IndexBatch batch, Database db) {
    if (versions == null || versions.isEmpty()) return true;

    Collection<Group> grps = Collections.singleton(group);
    IndexMaster master = IndexMaster.getInstance();
    for (Map.Entry<Long, URI> uriVersion : versions.entrySet()) {
      Long version = uriVersion.getKey();
      URI uri = uriVersion.getValue();
      // Each release of a URI is indexed separately, with the release XLink id as the version.
      master.indexBatch(db, batch, uri, version, grps.iterator(), this.requester);
      updateStatus(ProcessStage.Status.INPROGRESS, "Added version " + version + " of URI " + uri.getId());
      alreadyDone++;
      // Stop if the thread was cancelled
      if (wasCancelled())
        return false;
    }
    return true;
  }

  /**
   * Shared code to find comments for a group.
   *
   * @param db
   * @param group
   * @return Collection<XLink>
   * @throws QueryFailedException
   */
  protected Collection<XLink> findComments(Database db, Group group) throws QueryFailedException {
    if (this.typesToIndex.contains(INDEXTYPE.COMMENT)) {
      Collection<XLink> comments = DatabaseQuery.getCommentsByGroupId(db, group.getId());
      Collection<XLink> workflows = DatabaseQuery.getWorkflowsByGroupId(db, group.getId());
      // Workflows are added into the collection the comments query returns, so that collection
      // must be modifiable.
      comments.addAll(workflows);
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + comments.size() + " comments to index");
      return comments;
    }
    // When comments are not requested this is an immutable empty list, so callers must not add to
    // it.
    return Collections.emptyList();
  }

  /**
   * Shared code to find versions for a group
   *
   * @param db
   * @param group
   * @param fileFolders
   * @return Map(long, uri)
   * @throws QueryFailedException
   */
  protected Map<Long, URI> findVersions(Database db, Group group, List<URIToIndex> fileFolders) throws QueryFailedException {
    // The map is returned even on early exits, so callers always get a non-null map.
    Map<Long, URI> versions = new HashMap<>();
    if (this.typesToIndex.contains(INDEXTYPE.VERSION)) {
      try {
        // Find versions for that group
        Properties props = GroupProperties.get(db, group);
        // Versions are indexed only when the group property is exactly "true". A missing property
        // or "TRUE" skips them.
        if (!"true".equals(props.getProperty("indexVersions"))) {
          // Skip if versions if the versions are not to be indexed
          return versions;
        }
      } catch (IOException ex) {
        // A group whose properties cannot be read is indexed without versions rather than failing
        // the thread.
        IndexingThreadBase.LOGGER.error("Failed to load group properties for {}", group, ex);
        return versions;
      }

      // Compute which versions should be indexed
      for (URIToIndex doc : fileFolders) {
        // Only files are checked for releases.
        if (doc.isFolder) continue;
        // URIToIndex holds decoded paths, so they are encoded again before the database lookup.
        String path = RuleUtils.urlEncodeFilepath(doc.path);
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, doc.scheme, doc.host, doc.port, path);
        if (uri != null) {
          // TODO go into xlink and link to specific groupid
          Collection<XLink> xlinks = URIRule.getReleasesForURI(db, uri);
          for (XLink xl : xlinks) {
            // Keyed by XLink id, so several releases of one URI each get their own entry pointing
            // at the same URI.
            versions.put(xl.getId(), uri);
          }
        }
      }
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + versions.size() + " versions to index");
    }
    return versions;
  }

  /**
   * Processing group URIs by finding associated URIs using GroupURI.
   *
   * TODO Refactor code
   *
   * @param fileFolders
   * @param guri
   * @param db
   * @throws QueryFailedException
   * @throws IOException
   */
  protected void addGroupURI(Collection<URIToIndex> fileFolders, GroupURI guri, Database db)
      throws QueryFailedException, IOException {
    String path = guri.getPath();
    if (path.startsWith(GlobalSettings.getServletPrefix()) ||
        URIRule.isExternal(guri) ||
        !path.endsWith("/*")) return;

    // Truncate it
    path = GroupURIs.truncatePath(path);
    assert path != null;
    // If the path is a site member folder, we should ignore all members
    if (path.startsWith(GlobalSettings.getSitePrefix()+"/member/")) {
      // Skip, we're indexing all members anyway
    } else {
      LOGGER.debug("Indexing folder: {}", path);
      // Folder paths are stored URL-decoded, matching file paths taken from getDecodedPath.
      fileFolders.add(new URIToIndex(guri.getScheme(), guri.getHost().getName(), guri.getPort(), URLCoder.decode(path), true));
    }
    // Add URIs for this GroupURI
    Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, false);
    for (URI u : uris) {
      if (URIRule.isFolder(u)) {
        // Subfolders are expanded through addFolder, which may skip them when they are to be
        // ignored.
        addFolder(fileFolders, u, db);
      } else {
        LOGGER.debug("Indexing file: {}", u.getPath());
        fileFolders.add(new URIToIndex(u.getScheme(), u.getHost().getName(), u.getPort(), u.getDecodedPath(), false));
      }
    }
  }

  /** Shared code to index a folder
   *
   * TODO: Refactor, super long method with multiple inputs/outputs
   *
   *
   * @param filefolders The folder list
   * @param uri
   * @param db
   *
   * @return false if not a folder or to ignore
   *
   * @throws QueryFailedException
   * @throws IOException
   */
  protected boolean addFolder(Collection<URIToIndex> filefolders, URI uri, Database db)
      throws QueryFailedException, IOException {
    // Check if we need to index it
    if (IndexUtils.shouldIgnoreURI(uri, db))
      return false;

    // If a folder, all files of that folder should be added
    if (URIRule.isFolder(uri) && !uri.getPath().endsWith("/")) {
      // Only folder URIs without a trailing slash are expanded. The slash is added for the subpath
      // query, so "/a/b" matches "/a/b/x" but not "/a/bc".
      LOGGER.debug("Indexing folder: {}", uri.getPath());
      filefolders.add(new URIToIndex(uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getDecodedPath(), true));
      Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath() + "/", null, null);
      for (URI u : uris) {
        // Index the UTF-8 path
        LOGGER.debug("Indexing file/folder: {}", u.getPath());
        // Entries found below are added as files or folders as they come. Nested folders are not
        // passed back through addFolder here.
        filefolders.add(new URIToIndex(u.getScheme(), u.getHost().getName(), u.getPort(), u.getDecodedPath(), URIRule.isFolder(u)));
      }
      return true;
    }
    return false;
  }

  /**
   * Shared code to index files and folders
   *
   * @param doc The file to index
   * @param group The group this file is indexed for
   * @param member The member triggering the index action
   * @param batch The batch to use for this process
   * @param db The database to use
   * @param tr
   *
   * @return <code>false</code> if cancelled
   */
  protected boolean indexFileFolder(URIToIndex doc, Group group, Member member, IndexBatch batch, Database db, Transaction tr) {
    // Returns true for ignored, missing or failed entries and false only on cancellation, so
    // callers stop only when the thread is cancelled.
    if (IndexMaster.shouldIgnoreURI(doc.path)) return true;
    if (wasCancelled())
      return false;
    try {
      String path = RuleUtils.urlEncodeFilepath(doc.path);
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, doc.scheme, doc.host, doc.port, path);
      // Create the URI, if it's a folder
      if (uri == null && doc.isFolder) {
        Collection<GroupURI> guris = URIRule.matchGroupURIs(db, doc.scheme, doc.host, doc.port, path);
        try {
          // A missing folder is created on the fly with the group URIs matching its path. A
          // creation history link is recorded for the member.
          uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(db, tr, doc.scheme, doc.host, doc.port, path, null, null, null, "folder", true, guris);
          if (uri != null)
            URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
        } catch (DatabaseException e) {
          updateStatus(ProcessStage.Status.WARNING, "Failed to create URI for path "+path+": "+e.getMessage());
          // Each entry that will not be indexed is taken off the batch total so the batch can
          // still finish.
          batch.increaseTotal(-1);
          return true;
        }
      }
      // Can't create it
      if (uri == null) {
        // Nothing was created, so the transaction is aborted before this entry is skipped.
        tr.abort();
        updateStatus(ProcessStage.Status.WARNING, "No corresponding URI for file with path "+doc.path);
        batch.increaseTotal(-1);
        return true;
      }
      if (wasCancelled())
        return false;
      // Cancellation is checked again after a possible folder creation and before queuing.
      IndexMaster.getInstance().indexBatch(db, batch, uri, Collections.singleton(group).iterator(), this.requester);
      updateStatus(ProcessStage.Status.INPROGRESS, "Added URI "+uri.getId());
      alreadyDone++;

    } catch (DatabaseException ex) {
      // Report as a warning
      updateStatus(ProcessStage.Status.WARNING, "Database Error: "+ex.getMessage());
    }

    return true;
  }

  /**
   * Paths are held URL-decoded and are encoded with RuleUtils before any database lookup.
   */
  protected static final class URIToIndex {
    private final String scheme;
    private final String host;
    private final Integer port;
    private final String path;
    private final boolean isFolder;

    URIToIndex(String scheme, String host, Integer port, String path, boolean folder) {
      this.scheme = scheme;
      this.host = host;
      this.port = port;
      this.path = path;
      this.isFolder = folder;
    }
  }
}
