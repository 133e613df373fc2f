/*
 * Turns database change events into search index updates. Group and project changes that need
 * index work go straight to the IndexMaster, and content changes become index or delete jobs.
 * Events whose ChangesBatch was registered by startBatch are gathered on that batch's
 * BatchIndexJob, which completeBatch removes and completes in one step. Events without a
 * registered batch are handled at once, either through a one-off BatchIndexJob completed before
 * the method returns or through the master's urgent, URL and document methods. The batches map is
 * the only mutable state shared between calls.
 */
package com.obvavik.search.flint;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexChangesListener implements ChangesListener {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexChangesListener.class);

  /**
   * Batch index jobs by changes batch
   */
  private final Map<ChangesBatch, BatchIndexJob> batches = new HashMap<>();

  /**
   * Master index object that can be used to schedule indexing jobs.
   */
  private final IndexMaster master;

  /**
   * Group and project changes that need index work always go to this master. Content changes reach
   * it when no batch is registered, except versions and publications, which use their own one-off
   * BatchIndexJob.
   */
  public IndexChangesListener(IndexMaster master) {
    this.master = master;
  }

  /**
   * Returns the existing BatchIndexJob for the specified ChangesBatch, returns null if batch is null or not started.
   * @param batch The ChangesBatch that has been passed along
   * @return A batch object or null if none.
   */
  private @Nullable BatchIndexJob batch(@Nullable ChangesBatch batch) {
    // Also returns null after completeBatch has removed the entry, so late events for a finished
    // batch take the unbatched branch of each handler.
    return batch == null? null : this.batches.get(batch);
  }

  @Override
  public void startBatch(Database db, ChangesBatch batch) {
    // A repeated startBatch for the same batch replaces the earlier job without completing it, so
    // anything that job had gathered is dropped.
    this.batches.put(batch, new BatchIndexJob(batch.getBatchName()));
  }

  @Override
  public void completeBatch(Database db, ChangesBatch changesBatch) {
    // Removing before completing means later events carrying this batch no longer reach the
    // completed job; a batch that was never started is ignored.
    BatchIndexJob batch = this.batches.remove(changesBatch);
    if (batch != null) batch.complete(db);
  }

  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {
    // Only the group id is used to drop the index; the name is not passed on.
    this.master.removeIndex(groupid);
  }

  @Override
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    // Create the index object
    this.master.getIndex(db, group);
  }

  @Override
  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    // nothing to do
  }

  @Override
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
    // Group property changes go to the master with the group and database; the batch is not
    // consulted.
    this.master.reloadGroupProperties(group, db );
  }

  /**
   * Archiving a group clears its index by id and name, while archiving a project calls removeIndex
   * instead.
   */
  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    // Clear the index
    this.master.clearIndex(group.getId(), name, new PSRequester("Archiving group "+name));
  }

  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    // A rename updates the existing index through the master; the new name argument is not passed
    // on.
    this.master.updateIndex(group, db);
  }

  @Override
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    // nothing to do
  }

  @Override
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {
    // Projects share removeIndex with groups, keyed by the project id.
    this.master.removeIndex(projectid);
  }

  @Override
  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
    // nothing to do
  }

  @Override
  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    // Just remove the index
    this.master.removeIndex(project.getId());
  }

  @Override
  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    // nothing to do
  }

  @Override
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    // Both the document and the version are indexed: the first call has no release id, and the
    // second is keyed by version.getId(). Each call gets a fresh iterator because an iterator can
    // be walked only once.
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
    } else {
      // Without a batch, a one-off job is built, given the same two entries and completed straight
      // away, so nothing is left pending.
      b = new BatchIndexJob("Adding version on document "+uri.getDecodedPath());
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
      b.complete(db);
    }
  }

  @Override
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    // Mirrors createVersion: an archived version is reindexed, not deleted, and the document is
    // reindexed with it.
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
    } else {
      b = new BatchIndexJob("Archiving version on document "+uri.getDecodedPath());
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
      b.complete(db);
    }
  }

  @Override
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    // Unlike versions, unbatched workflow changes go to the master's urgent indexing rather than
    // to a one-off BatchIndexJob.
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, workflow, groups.iterator());
    } else {
      this.master.indexUrgent(db, workflow, groups.iterator(), new PSRequester("Creating workflow "+workflow.getId()));
    }
  }

  @Override
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long workflow, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // Workflows are deleted under the comment content ID with the TASK type; workflow 42 gives
      // the ID true-42, which the fetcher reads as a deleted task.
      b.delete(db, IndexUtils.buildCommentContentID(workflow, true), PSContentType.TASK, groups.iterator());
    } else {
      this.master.deleteUrgent(db, workflow, groups.iterator(), new PSRequester("Deleting workflow "+workflow));
    }
  }

  @Override
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, comment, groups.iterator());
    } else {
      this.master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Creating comment "+comment.getId()));
    }
  }

  @Override
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, comment, groups.iterator());
    } else {
      this.master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Editing comment "+comment.getId()));
    }
  }

  @Override
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    // Archiving and unarchiving a comment always index urgently through the master, even when a
    // batch is registered.
    this.master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Archiving comment "+comment.getId()));
  }

  @Override
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    this.master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Unarchiving comment "+comment.getId()));
  }

  @Override
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // Comments use the same true-<id> form as workflows but with the COMMENT type, so the
      // fetcher builds a deleted comment rather than a deleted task.
      b.delete(db, IndexUtils.buildCommentContentID(commentid, true), PSContentType.COMMENT, groups.iterator());
    } else {
      this.master.deleteUrgent(db, commentid, groups.iterator(), new PSRequester("Deleting comment "+commentid));
    }
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    // An updated task removes the comment content stored under its root xlink id, either on the
    // batch or directly through deleteUrgent.
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // make sure the content is removed
      b.delete(db, IndexUtils.buildCommentContentID(rootxlinkid, true), PSContentType.COMMENT, groups.iterator());
    } else {
      this.master.deleteUrgent(db, rootxlinkid, groups.iterator(), new PSRequester("Deleting task "+rootxlinkid));
    }
  }

  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    // Inside a batch every URI is queued, external or not; only the unbatched path checks whether
    // it is external.
    if (b != null) {
      b.index(db, uri, groups.iterator());
    } else if (URIs.isExternal(uri)) {
      // When no batch is registered, external URIs that cannot be indexed as URLs are skipped
      // entirely.
      if (URIs.canBeIndexedAsURL(uri)) {
        // The second argument is the archived state: false for a new URL, uri.isArchived() in
        // modifyURI and true in archiveURI.
        this.master.indexURL(uri.getId(), false, null, new PSRequester("Creating uri "+uri.getId()));
      }
    } else {
      this.master.indexUrgent(db, uri, groups.iterator(), new PSRequester("Creating uri "+uri.getId()));
    }
  }

  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
    } else if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        this.master.indexURL(uri.getId(), uri.isArchived(), null, new PSRequester("Editing uri "+uri.getId()));
      }
    } else {
      this.master.indexUrgent(db, uri, groups.iterator(), new PSRequester("Editing uri "+uri.getId()));
    }
  }

  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
    } else if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        this.master.indexURL(uri.getId(), true, null, new PSRequester("Archiving uri "+uri.getId()));
      }
    } else {
      this.master.indexUrgent(db, uri, groups.iterator(), new PSRequester("Archiving uri "+uri.getId()));
    }
  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid,
      @Nullable String docid, String path, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // For uriid 17 the content ID is true-17, with no release part, so the fetcher builds
      // deleted document content for 17 with a null release id.
      b.delete(db, IndexUtils.buildURIContentID(uriid, true), PSContentType.DOCUMENT, groups.iterator());
    } else {
      this.master.deleteDocument(db, uriid, groups.iterator(), new PSRequester("Deleting document "+uriid));
    }
  }

  @Override
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // Folders use the same true-<uriid> ID as documents; only the content type differs.
      b.delete(db, IndexUtils.buildURIContentID(uriid, true), PSContentType.FOLDER, groups.iterator());
    } else {
      this.master.deleteFolder(db, uriid, groups.iterator(), new PSRequester("Deleting folder "+uriid));
    }
  }

  @Override
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // URL deletions are queued with no groups.
      b.delete(db, IndexUtils.buildURIContentID(uriid, true), PSContentType.URL, Collections.emptyIterator());
    } else {
      // Unbatched, a deleted URL goes through indexURL with the archived flag set, the same call
      // archiveURI makes for an indexable external URI.
      this.master.indexURL(uriid, true, null, new PSRequester("Deleting URL "+uriid));
    }
  }

  @Override
  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {
    BatchIndexJob b = batch(batch);
    // The catch covers the indexing and, on the unbatched path, the completion, so a
    // DatabaseException is logged with the publication id and not rethrown.
    try {
      if (b != null) {
        indexObjectsForURIs(db, b, added);
      } else {
        b = new BatchIndexJob("Creation of publication "+pub.getId());
        try {
          indexObjectsForURIs(db, b, added);
        } finally {
          b.complete(db);
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to index changes for publication creation {}", pub.getId(), ex);
    }
  }

  @Override
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified,
      Collection<URI> removed, Collection<Long> deletedUriids) {
    // A set merges added and removed URIs, so a URI in both lists is indexed once.
    Set<URI> uris = new HashSet<>();
    uris.addAll(added);
    uris.addAll(removed);
    BatchIndexJob b = batch(batch);
    try {
      if (b != null) {
        indexObjectsForURIs(db, b, uris);
      } else {
        b = new BatchIndexJob("Updates to publication "+pub.getId());
        try {
          indexObjectsForURIs(db, b, uris);
        } finally {
          b.complete(db);
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to index changes for publication modification {}", pub.getId(), ex);
    }
  }

  @Override
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    BatchIndexJob b = batch(batch);
    try {
      if (b != null) {
        indexObjectsForURIs(db, b, removed);
      } else {
        b = new BatchIndexJob("Deletion of publication "+pub.getId());
        try {
          indexObjectsForURIs(db, b, removed);
        } finally {
          b.complete(db);
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to index changes for publication deletion {}", pub.getId(), ex);
    }
  }

  /**
   * Update index for the objects related to the specified URIs.
   *
   * @param db The database access.
   * @param b  The index batch job.
   * @param uris The URIs to index or update.
   *
   * @throws QueryFailedException If thrown by the database.
   */
  private void indexObjectsForURIs(Database db, BatchIndexJob b, Collection<URI> uris) throws QueryFailedException {
    // index URIs and all comments
    for (URI uri : uris) {
      // Each URI is indexed in the groups looked up for it in the database, not in groups passed
      // by the caller.
      Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      b.index(db, uri, groups.iterator());
      // Comments and the URI's root workflows are gathered into one list, so a publication change
      // also reindexes every comment and workflow attached to the URI.
      List<XLink> xlinks = DatabaseQuery.getCommentsByURIGroups(db, 1, -1, GroupRule.getGroupNames(groups), uri.getId());
      List<XLink> workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
      xlinks.addAll(workflows);
      for (XLink xlink : xlinks) {
        // Each comment or workflow is indexed in its own groups from XLinkRule rather than in the
        // URI's groups.
        Collection<Group> cgroups = XLinkRule.getGroups(xlink);
        b.index(db, xlink, cgroups.iterator());
      }
    }
  }

}
