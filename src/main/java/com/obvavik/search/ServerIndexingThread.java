package com.obvavik.search;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.search.help.HelpIndexingThread;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexIO;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes a server.
 */
public final class ServerIndexingThread extends IndexingThreadBase {

  private final static Logger LOGGER = LoggerFactory.getLogger(ServerIndexingThread.class);

  private int totalGroups = 0;
  private int groupsDone = 0;
  private String prefix = "";
  private @Nullable String currentGroup = null;

  private boolean indexProjects = true;
  private boolean indexUrls = true;
  private boolean indexPersonal = true;
  private boolean indexHelp = true;

  /**
   * Documents, versions and comments are all indexed unless typesToIndex is changed later.
   */
  private ServerIndexingThread(final String username) {
    super(username, "Indexing server", null);
    this.typesToIndex.add(INDEXTYPE.COMMENT);
    this.typesToIndex.add(INDEXTYPE.DOCUMENT);
    this.typesToIndex.add(INDEXTYPE.VERSION);
  }

  /**
   * Null or empty input keeps the current prefix, so prefix is never null.
   */
  void setGroupNamePrefix(@Nullable final String groupNamePrefix) {
    if (groupNamePrefix != null && !groupNamePrefix.isEmpty())
      this.prefix = groupNamePrefix;
  }

  void setGroupsToIndex(final boolean help, final boolean urls, final boolean personal, final boolean projects) {
    this.indexUrls = urls;
    this.indexHelp = help;
    this.indexPersonal = personal;
    this.indexProjects = projects;
  }

  @Override
  public void process() {
    final Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
      fail("Unable to open database connection: "+ex.getMessage());
      return;
    }

    final Transaction tr = new Transaction(db);
    // Set only after the final commit, so an early return or exception never reports completion.
    boolean queued = false;
    try {
      tr.begin();

      final IndexMaster master = IndexMaster.getInstance();

      final Member member = DatabaseQuery.getMemberByUsername(db, getUsername());

      // Index PSML Help
      if (this.indexHelp && !indexHelpContent())
        return;

      // Index objects in the URLs group
      if (this.indexUrls && !indexUrlObjects(tr, db))
        return;

      // Index objects in the personal group
      if (this.indexPersonal && !indexProjectObjects(master, member, DatabaseQuery.getPersonalGroups(db), tr, db))
        return;

      // Index other groups
      if (this.indexProjects) {
        final List<String> prefixes = new ArrayList<>();
        for (String pref : this.prefix.split(",")) {
          // A non-empty entry not ending in "-" is trimmed and gets "-" appended, e.g. "docs"
          // becomes "docs-". An empty entry stays empty.
          pref = pref.isEmpty() || pref.endsWith("-") ? pref.trim() : pref.trim() + "-";
          prefixes.add(pref);
        }
        // Sorting puts a prefix before every longer prefix that starts with it, so the loop below
        // sees the covering prefix first.
        Collections.sort(prefixes);
        // No trimmed prefix starts with a space, so the first prefix is always indexed.
        String ancestor = " ";
        for (final String pref : prefixes) {
          // Skips prefixes covered by an earlier one, e.g. "a-b-" after "a-", so no group is
          // indexed twice. An empty prefix comes first and covers every later one.
          if (pref.startsWith(ancestor)) continue;
          ancestor = pref;
          // Index all objects (or only those with a given prefix)
          if (!indexProjectObjects(master, member, DatabaseQuery.getGroupsByPrefix(db, pref), tr, db)) return;
        }
      }

      tr.commit();
      queued = true;
    } catch (final StartTransactionException ex) {
      fail("Failed to open transaction: "+ex.getMessage());

    } catch (DatabaseException ex) {
      LOGGER.error("Failed to connect to the database", ex);
      fail("Failed to connect to the database: "+ex.getMessage());
      tr.abort();

    } catch (Exception ex) {
      LOGGER.error("Failed to index server", ex);
      fail("Failed to index server: "+ex.getMessage());
      tr.abort();

    } finally {
      // A cancellation aborts the transaction even when nothing else failed.
      if (wasCancelled()) tr.abort();
      db.close();
      if (queued) complete("Finished adding objects to the indexing queue");
    }
  }

  /**
   * Adds all objects in the built-in help database to the indexing queue.
   *
   * @return <code>true</code> if the objects were all added to the indexing queue;
   *         <code>false</code> if something stopped the adding process.
   */
  private boolean indexHelpContent() {
    // Compute number of documents to be indexed
    this.total = 0;
    this.alreadyDone = 0;

    final IndexBatch batch = new IndexBatch("help/help/Indexing server (built-in help content)");

    final List<String> documents = HelpIndexingThread.listPSMLFiles(PSHelpContent.CONTENT_ROOT.toPath());
    // One step for clearing the old index plus one per file, e.g. 40 files give 41. No files gives
    // 0, and nothing is cleared.
    this.total = documents.isEmpty() ? 0 : documents.size() + 1; // 1 for the delete + all the files to add
    batch.increaseTotal(this.total);
    batch.setComputed();

    updateStatus(ProcessStage.Status.INPROGRESS, "Found "+documents.size()+" help documents to index");

    // Delete past index files
    if (documents.isEmpty()) return true;
    if (wasCancelled()) return false;

    final IndexMaster master = IndexMaster.getInstance();
    master.clearHelpIndex(batch, new PSRequester("Indexing server (built-in help content)"));
    this.alreadyDone++;

    // Clear catalog
    final Catalog helpCat = Catalogs.getCatalog("help");
    if (helpCat != null) helpCat.clear();

    // Adds content to the indexing queue
    for (final String path : documents) {
      master.indexHelpDocument(path, batch, this.requester);
      updateStatus(ProcessStage.Status.INPROGRESS, "Added "+path+" to indexing queue");
      this.alreadyDone++;
    }

    return true;
  }

  /**
   * Adds all URL objects saved in the database to the indexing queue.
   *
   * @param tr the current database transaction
   * @param db the current database connection
   *
   * @return <code>true</code> if the objects found were all added to the indexing queue;
   *         <code>false</code> if there was a problem or if something stopped the process.
   */
  private boolean indexUrlObjects(final Transaction tr, final Database db)
      throws StartTransactionException, CommitTransactionException, QueryFailedException {

    this.total = 0;
    this.alreadyDone = 0;

    final IndexBatch batch = new IndexBatch("urls/urls/Indexing server (URLs)");

    updateStatus(ProcessStage.Status.INPROGRESS, "Computing urls to index");
    final List<Long> urls = new ArrayList<>();

    // Looks for all urls
    int count = 0;
    try {
      for (final URI uri : DatabaseQuery.getExternalURIsByType(db, null)) {
        if (URIs.canBeIndexedAsURL(uri)) urls.add(uri.getId());
        count++;
        // Check for cancellation every 100 URLs
        if (count % 100 == 0 && wasCancelled()) return false;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to query database for URLs to index", ex);
      fail("Failed to query database for URLs to index: "+ex.getMessage());
      tr.abort();
      return false;
    }

    // Commit transaction
    tr.commitAndStart();
    if (wasCancelled()) return false;

    // Compute total to index
    this.total = urls.isEmpty() ? 0 : urls.size() + 1; // 1 for the delete + all the files to add
    batch.increaseTotal(this.total);
    batch.setComputed();

    updateStatus(ProcessStage.Status.INPROGRESS, "Found "+urls.size()+" URLs to index");
    if (urls.isEmpty()) return true;

    // Delete past index files
    final IndexMaster master = IndexMaster.getInstance();
    master.clearURLsIndex(batch, new PSRequester("Indexing server (URLs)"));
    this.alreadyDone++;

    // Clear catalog
    final Catalog urlsCat = Catalogs.getCatalog("urls");
    if (urlsCat != null) urlsCat.clear();

    for (final Long id : urls) {
      master.indexURL(id, false, batch, this.requester);
      updateStatus(ProcessStage.Status.INPROGRESS, "Added URL "+id+" to indexing queue");
      this.alreadyDone++;
      if (wasCancelled()) return false;
    }

    // The public group is marked with the current index version only after every URL has been
    // queued.
    final Group publicGroup = GroupRule.getPublicGroup(db);
    publicGroup.setIndexVersion(Settings.CURRENT_INDEX_VERSION);
    tr.commitAndStart();

    return true;
  }

  /**
   * Adds all project objects saved in the database to the indexing queue.
   *
   * @param master The index master object
   * @param member The member to index for
   * @param groups The groups to index
   * @param tr     The current database transaction
   * @param db     The current database connection
   *
   * @return <code>true</code> if the objects found were all added to the indexing queue;
   *         <code>false</code> if there was a problem or if something stopped the process.
   *
   * @throws DatabaseException if a problem was encountered when computing the group to index
   * @throws IOException if a problem was encountered when computing the group to index
   */
  private boolean indexProjectObjects(final IndexMaster master, final Member member, final Collection<Group> groups,
      Transaction tr, final Database db) throws DatabaseException, IOException {

    // Compute total number of groups
    this.totalGroups = groups.size();
    this.groupsDone = 0;
    updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.totalGroups+" groups to index");

    final List<String> catalogCleared = new ArrayList<>();
    // Index all groups
    for (final Group group : groups) {
      // Counted before the indexable check, so skipped groups still advance the group progress.
      this.groupsDone++;

      // Check this group should be indexed
      if (!master.isIndexable(db, group)) continue;

      this.currentGroup = group.getName();

      // Check filter for prefix
      final String catalogName = GroupIndex.getCatalogName(group);
      // The catalog name plus "-" is matched against each entry, e.g. catalog "docs" matches
      // "docs-" or "do". With the default empty prefix every catalog matches.
      if ((this.prefix == null || Arrays.stream(this.prefix.split(",")).anyMatch(p -> (catalogName + "-").startsWith(p.trim())))
          && !catalogCleared.contains(catalogName)) {
        // Clear each index catalog only once
        catalogCleared.add(catalogName);
        final Catalog cat = Catalogs.getCatalog(catalogName);
        if (cat != null) {
          cat.clear();
          updateStatus(ProcessStage.Status.INPROGRESS, "Cleared index catalog: "+catalogName);
        }
      }

      // Launch indexation for this group
      if (!indexGroup(group, member, tr, db)) return false;

      // Commit this group and start a new transaction
      tr.commitAndStart();
      this.currentGroup = null;
      if (wasCancelled()) return false;
    }

    return true;
  }

  /**
   * Indexes the given group.
   *
   * @param group the group to index
   * @param member the member to index for
   * @param tr the current transaction
   * @param db the current database connection
   *
   * @return <code>true</code> if the objects found were all added to the indexing queue;
   *         <code>false</code> if there was a problem or if something stopped the process.
   *
   * @throws DatabaseException if a problem was encountered when computing the group to index
   * @throws IOException if a problem was encountered when computing the group to index
   */
  private boolean indexGroup(final Group group, final Member member, Transaction tr, final Database db)
      throws DatabaseException, IOException {

    // Compute total number of objects to index
    this.total = 0;
    this.alreadyDone = 0;

    // Prepare the indexing batch
    final IndexBatch batch = new IndexBatch(group.getId()+"/"+group.getName()+"/Indexing server").withClearJob();

    try {
      // Find all comments in group
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index in group "+group.getName());
      final Collection<XLink> comments = findComments(db, group);
      if (wasCancelled()) { tr.abort(); return false; }

      // Find all files and folders in this group
      List<URIToIndex> filefolders = findFilesAndFolders(group, db);
      if (wasCancelled()) {
        tr.abort(); complete("Could not compute documents in group "+group.getName()); return false;
      }

      // Find all versions in group not already in the list of files to index
      final Map<Long, URI> versions = findVersions(db, group, filefolders);
      if (wasCancelled()) { tr.abort(); return false; }

      // Files are still collected when documents are excluded so that findVersions can leave them
      // out. Only then is the list emptied.
      if (!this.typesToIndex.contains(INDEXTYPE.DOCUMENT)) {
        filefolders = new ArrayList<>();
      }

      // Compute total to index
      this.total = comments.size() * 2 + versions.size() + filefolders.size() + 1; // 1 for the delete
      batch.increaseTotal(this.total);
      batch.setComputed();

      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.total+" objects to index in group "+group.getName());

      // Skip future group steps if there is nothing to do for this group
      if (this.total == 0) {
        group.setIndexVersion(Settings.CURRENT_INDEX_VERSION);
        tr.commitAndStart();
        return true;
      }

      // Start the reindexation
      GroupIndexReindexing.startReindexing(group.getId(), batch.getID(), true);

      // Create the index as needed...
      final IndexMaster master = IndexMaster.getInstance();
      IndexIO indexIo;
      // If the index cannot be opened, its files are removed and it is opened once more. A second
      // failure propagates.
      try {
        indexIo = master.getIndex(db, group).getIndexIO();
      } catch (Exception ex) {
        // If it fails, try again after removing the files
        IndexMaster.removeIndexFiles(group.getId());
        indexIo = master.getIndex(db, group).getIndexIO();
      }
      // Compared after queuing: an unchanged last-used time means this pass did not use the index,
      // so it can be closed.
      final Long startDate = indexIo.getLastTimeUsed();

      // Clear all objects in the index for this group
      master.clearIndex(batch, db, group, this.requester, false);
      this.alreadyDone++;

      // Index all comments found above
      if (!indexComments(comments, group, batch, db)) {
        tr.commit();
        return false;
      }
      // Index versions in group
      if (!indexVersions(versions, group, batch, db)) {
        tr.commit();
        return false;
      }

      // Commit pending changes for this group
      tr.commitAndStart();

      // Index files and folders
      for (final URIToIndex dir : filefolders) {
        if (indexFileFolder(dir, group, member, batch, db, tr)) continue;
        // Error
        tr.commit();
        return false;
      }

      final Long afterDate = master.getIndex(db, group).getIndexIO().getLastTimeUsed();
      if (afterDate.equals(startDate)) {
        // We can close the index again
        master.closeIndex(group.getId());
      }

      // Mark the group as indexed
      group.setIndexVersion(Settings.CURRENT_INDEX_VERSION);

    } finally {
      // Runs on every exit path, so a cancelled batch is told how many steps were done.
      if (wasCancelled()) batch.cancel(this.alreadyDone);
    }

    return true;
  }

  /**
   * @param username The username
   *
   * @return an instance of this class
   */
  public static ServerIndexingThread newInstance(final String username) {
    return new ServerIndexingThread(username);
  }

  /**
   * Finds all files and folders in this group to index.
   *
   * @param group The group to index
   *
   * @return The list of all files and attachments to index
   *
   * @throws QueryFailedException if a problem was encountered when accessing the database
   * @throws IOException if a problem was encountered when accessing the database
   */
  private List<URIToIndex> findFilesAndFolders(final Group group, final Database db)
      throws QueryFailedException, IOException {
    final List<URIToIndex> filefolders = new ArrayList<>();
    // Not indexing documents or versions, don't process.
    if (!this.typesToIndex.contains(INDEXTYPE.DOCUMENT) && !this.typesToIndex.contains(INDEXTYPE.VERSION))
      return filefolders;

    // Find all groupURI objects for this group
    final Collection<GroupURI> groupUris = group.getGroupURIsCol();
    // For each group URI, find URI contained in this group
    for (final GroupURI guri : groupUris)
      addGroupURI(filefolders, guri, db);

    updateStatus(ProcessStage.Status.INPROGRESS, "Found "+filefolders.size()+" documents/folders to index");
    return filefolders;
  }

  /**
   * Group counts come from indexProjectObjects, and object counts from whichever step ran last.
   */
  public void writeThreadElements(final OutputPrinter out) {
    out.startObject("indexing");
      out.startObject("groups");
        if (this.currentGroup != null) out.field("group", this.currentGroup);
        out.field("current", this.groupsDone);
        out.field("total", this.totalGroups);
      out.endObject();
      out.startObject("progress");
        out.field("current", this.alreadyDone);
        out.field("total", this.total);
      out.endObject();
      // The type list is written for JSON output only.
      out.startCollection("types", OutputPrinter.CollectionOption.JSON_ONLY);
      for (final INDEXTYPE type : this.typesToIndex) {
        out.startObject("type");
        out.field("name", type.toString().toLowerCase());
        out.endObject();
      }
      out.endCollection();
    out.endObject();
  }

}
