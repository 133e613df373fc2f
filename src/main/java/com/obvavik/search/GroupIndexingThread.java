package com.obvavik.search;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that collects a group's comments, documents/folders and versions into one index
 * batch, optionally clearing the group index first.
 */
public final class GroupIndexingThread extends IndexingThreadBase {

  /**
   * The logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupIndexingThread.class);

  /**
   * Whether to clear the existing index before running
   */
  private boolean clearFirst = false;

  /**
   * ID of the folder to index
   */
  private @Nullable Long folderid = null;

  /**
   * Instances are created through newInstance.
   */
  private GroupIndexingThread(String username, String name, Group group) {
    super(username, name, group);
  }

  /**
   * Sets the ID of the folder to index
   * @param folderID the ID of the folder to index
   */
  void setFolderID(Long folderID) {
    // Restricts indexing to this folder; a set folder also keeps the group index version from
    // being marked current.
    this.folderid = folderID;
  }

  /**
   * Set whether to clear that index before running
   *
   * @param clear   If true, clears the index first
   */
  void setClearFirst(boolean clear) {
    this.clearFirst = clear;
  }

  public void addTypeToindex(INDEXTYPE type){
    this.typesToIndex.add(type);
  }

  @Override
  public void process() {
    // With no requested types, the task completes at once without opening a database connection.
    if (this.typesToIndex.isEmpty()) {
      complete("Nothing to Index!");
      return;
    }

    // Open the database connection
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
      fail("Unable to open database connection: " + ex.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    // Create the IndexBatch object
    IndexBatch batch = null;
    boolean queued = false;
    try {
      tr.begin();

      // Load the group object
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member member = DatabaseQuery.getMemberByUsername(db, getUsername());
      batch = new IndexBatch(group.getId() + "/" + group.getName() + "/Indexing group " + group.getName()).withClearJob();

      // Find comments to index
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index");
      Collection<XLink> comments = findComments(db, group);
      // Returning on cancel is enough here: the finally block aborts the transaction and cancels
      // the batch.
      if (wasCancelled())
        return;

      // Find all fileFolders to index
      List<URIToIndex> filefolders = findFileFolders(group, db);
      // A null list means the folder selection was invalid and has already been reported through
      // fail.
      if (filefolders == null || wasCancelled()) {
        tr.abort();
        complete("Could not compute documents");
        return;
      }

      // Find all versions to index
      Map<Long, URI> versions = findVersions(db, group, filefolders);
      if (this.wasCancelled()) {
        tr.abort();
        return;
      }

      // Folders are dropped only now because the versions above are derived from them; with only
      // VERSION requested, the folders are used for versions but not indexed.
      if (!this.typesToIndex.contains(INDEXTYPE.DOCUMENT)) {
        filefolders = new ArrayList<>();
      }

      // Set the total
      this.total = comments.size() * 2 + versions.size() + filefolders.size();
      batch.increaseTotal(this.total);
      batch.setComputed();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + this.total + " objects to index");
      // Nothing to index means the index is never cleared, even when clearFirst is set.
      if (this.total == 0) {
        tr.commit();
        complete("Nothing to index!");
        return;
      }

      // Clear the index first
      if (this.clearFirst) {
        GroupIndexReindexing.startReindexing(group.getId(), batch.getID(), false);
        try {
          // If clearing through the index master throws, the group's index files are removed
          // directly instead.
          IndexMaster.getInstance().clearIndex(batch, db, group, this.requester, false);
        } catch (Exception ex) {
          IndexMaster.removeIndexFiles(group.getId());
        }
      }

      // Index comments before documents
      if (!indexComments(comments, group, batch, db)) {
        tr.commit();
        return;
      }
      // Index versions
      if (!indexVersions(versions, group, batch, db)) {
        tr.commit();
        return;
      }

      // Index each document
      tr.commitAndStart();
      for (URIToIndex dir : filefolders) {
        if (!indexFileFolder(dir, group, member, batch, db, tr)) {
          tr.commit();
          return;
        }
        dir=null; // GC
      }

      // Set index version up to date
      if (this.folderid == null
          && this.typesToIndex.contains(INDEXTYPE.COMMENT)
          && this.typesToIndex.contains(INDEXTYPE.DOCUMENT)) {
        group.setIndexVersion(Settings.CURRENT_INDEX_VERSION);
      }
      tr.commit();
      // Set only when every step completed, so the completion message is never sent after a
      // failure or early return.
      queued = true;
    } catch (StartTransactionException ex){
      fail("Failed to open transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to connect to the database", ex);
      fail("Failed to connect to the database: " + ex.getMessage());
      tr.abort();
    } catch (Exception ex) {
      LOGGER.error("Failed to index", ex);
      fail("Failed to index: " + ex.getMessage());
      tr.abort();
    } finally {
      // Runs on every exit path, including the early returns on cancel, so a cancelled run always
      // aborts and cancels its batch.
      if (wasCancelled()) {
        tr.abort();
        if (batch != null)
          batch.cancel(this.alreadyDone);
      }
      db.close();
      if (queued) complete("Finished adding objects to the indexing queue");
    }
  }

  /**
   * Returns a new instance of the indexer.
   *
   * @param username    The username of the requester
   * @param title   The title of the task
   * @param group   The group the generation applies to
   * @return The new instance
   */
  public static GroupIndexingThread newInstance(String username, String title, Group group) {
    return new GroupIndexingThread(username, title, group);
  }

  /**
   * Finds all folders and documents to index in order to index the group.
   *
   * @param group   The group to load the objects for
   * @param db      The database to load the objects from
   *
   * @return The list of folders and documents to index, or null if they could not be computed
   * @throws DatabaseException If thrown by the database
   */
  private @Nullable List<URIToIndex> findFileFolders(Group group, Database db) throws DatabaseException, IOException {

    List<URIToIndex> filefolders = new ArrayList<>();
    // Folders are needed for VERSION too, since versions are found from them.
    if (!(typesToIndex.contains(INDEXTYPE.DOCUMENT) || typesToIndex.contains(INDEXTYPE.VERSION))) {
      return filefolders;
    }
    // Single-folder mode: a missing ID, a non-folder or an excluded folder all fail the task and
    // return null.
    if (this.folderid != null) {
      URI folderuri = DatabaseQuery.getURIById(db, this.folderid);
      if (folderuri == null) {
        fail("Folder with uri " + this.folderid + " not found.");
        return null;
      } else if (!URIRule.isFolder(folderuri)) {
        fail("URI with ID " + this.folderid + " is not a folder.");
        return null;
      } if (!addFolder(filefolders, folderuri, db)) {
        fail("Folder with URI ID " + this.folderid + " was ignored due to group properties or because archived.");
        return null;
      }
    } else {
      // Whole-group mode: every group URI contributes its documents and folders.
      Collection<GroupURI> groupUris = group.getGroupURIsCol();
      for (GroupURI guri : groupUris) {
        addGroupURI(filefolders, guri, db);
      }
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + filefolders.size() + " documents/folders to index");

    return filefolders;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
      out.startObject("indexing");
      out.startObject("progress");
      out.field("current", this.alreadyDone);
      out.field("total", this.total);
      out.endObject();

      out.startCollection("types", OutputPrinter.CollectionOption.JSON_ONLY);
      for (INDEXTYPE type : typesToIndex) {
        out.startObject("type");
        out.field("name", type.toString().toLowerCase());
        out.endObject();
      }
      out.endCollection();
      out.endObject();
  }

}
