package com.obvavik.search.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexing job that makes best use of IndexBatch
 */
public final class BatchIndexJob {

  /**
   * Indexer logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BatchIndexJob.class);

  /**
   * ObvaVik requester
   */
  private final PSRequester requester;

  /**
   * Lastly added content for each group (zero or one last contents per group at any time)
   */
  private final Map<Group, GroupBatch> batches = new HashMap<>();

  /**
   * Last URL indexed
   */
  private final GroupBatch urlBatch;

  /**
   * Creates a new indexing job
   *
   * @param name name of the process. Must be different between two differents processes running at the same time.
   */
  public BatchIndexJob(String name) {
    // The same requester is shared by the URL batch and by every group batch created later, and
    // its process goes into each batch name.
    this.requester = new PSRequester(name);
    this.urlBatch = new GroupBatch(this.requester);
  }

  /**
   * Add a URI to index
   *
   * @param db     connection to the DB
   * @param uri    URI to index
   * @param groups Groups to which the URI belong
   */
  public void index(Database db, URI uri, Iterator<Group> groups) {
    index(db, uri, null, groups);
  }

  /**
   * Add a URI version to index
   * To index the latest release of a document (ie. not a specific release), use {@link #index(Database, URI, Iterator)}
   *
   * @param db      connection to the DB
   * @param uri     URI to index
   * @param version the version - can be null for latest version
   * @param groups  Groups to which the URI belong
   */
  public void index(Database db, URI uri, @Nullable Long version, Iterator<Group> groups) {
    // do not handle folders with versions
    if(version != null && URIRule.isFolder(uri)) return;
    if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        // Each batch holds back one pending item. The previous one is launched with last=false
        // before it is replaced, so that complete() can mark the final item as computed.
        this.urlBatch.indexLastOne(db, null, false);
        // A null group means no parameters are built. An archived URL is queued as a delete.
        this.urlBatch.setLastContent(uri, version, null, uri.isArchived());
      }
    } else {
      IndexMaster master = IndexMaster.getInstance();
      while (groups.hasNext()) {
        Group group = groups.next();
        // Groups that are not indexable are skipped and never get a batch.
        if (master.isIndexable(db, group)) {
          try {
            // If this is a versioned URI, only handle version if group property allows
            // Note: Folder with version ID not allowed - handled above
            if (version != null) {
              // Any value other than exactly "false" enables version indexing. An unset property
              // counts as "false".
              String indexVersions = GroupProperties.get(db, group).getProperty("indexVersions", "false");
              if ("false".equals(indexVersions)) continue;
            }
          } catch (QueryFailedException | IOException ex) {
            // exception if we fail to obtain properties; log this as an error and do NOT index
            LOGGER.error("Failed to load group properties for {}, versions will not be indexed", group.getName(), ex);
            // Only this group is skipped; the remaining groups are still processed.
            continue;
          }
          GroupBatch batch = this.batches.computeIfAbsent(group, g -> new GroupBatch(g, this.requester));
          // The previous item is flushed even when the new URI is ignored below, so an ignored
          // path leaves this group's batch with nothing pending.
          batch.indexLastOne(db, group, false);
          if (!IndexMaster.shouldIgnoreURI(uri.getPath())) {
            batch.setLastContent(uri, version, group, false);
          }
        }
      }
    }
  }

  /**
   * Add an XLink to index
   *
   * @param db   connection to the DB
   * @param xl   XLink to index
   * @param grps Groups to which the Xlink belong
   */
  public void index(Database db, XLink xl, Iterator<Group> grps) {
    IndexMaster master = IndexMaster.getInstance();
    while (grps.hasNext()) {
      Group group = grps.next();
      if (master.isIndexable(db, group)) {
        GroupBatch batch = this.batches.computeIfAbsent(group, g -> new GroupBatch(g, this.requester));
        batch.indexLastOne(db, group, false);
        // XLinks are always queued as non-deletes and are treated as comments, which launches two
        // jobs per XLink.
        batch.setLastContent(xl, false);
      }
    }
  }

  /**
   * Delete a URI from the indexer
   *
   * @param db   connection to the DB
   * @param uri  URI to delete
   * @param grps Groups to which the URI belongs
   */
  public void delete(Database db, URI uri, Iterator<Group> grps) {
    if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        // The pending URL is flushed first so the URL batch keeps at most one pending item.
        this.urlBatch.indexLastOne(db, null, false);
        this.urlBatch.setLastContent(uri, null, null, true);
      }
    } else {
      IndexMaster master = IndexMaster.getInstance();
      while (grps.hasNext()) {
        Group group = grps.next();
        if (master.isIndexable(db, group)) {
          GroupBatch batch = this.batches.computeIfAbsent(group, g -> new GroupBatch(g, this.requester));
          batch.indexLastOne(db, group, false);
          // Deletes never carry a version, so the content ID refers to the URI as a whole.
          batch.setLastContent(uri, null, group, true);
        }
      }
    }
  }

  /**
   * Delete a content ID from the indexer
   *
   * @param db        connection to the DB
   * @param contentID content ID to index
   * @param type      type of the content
   * @param grps      Groups to which the content belongs
   */
  public void delete(Database db, String contentID, PSContentType type, Iterator<Group> grps) {
    // URL content goes to the shared URL batch whatever the groups are, and the group iterator is
    // not read.
    if (type == PSContentType.URL) {
      this.urlBatch.indexLastOne(db, null, false);
      this.urlBatch.setLastContent(contentID, type);
    } else {
      IndexMaster master = IndexMaster.getInstance();
      while (grps.hasNext()) {
        Group group = grps.next();
        if (master.isIndexable(db, group)) {
          GroupBatch groupBatch = this.batches.computeIfAbsent(group, g -> new GroupBatch(g, this.requester));
          groupBatch.indexLastOne(db, group, false);
          groupBatch.setLastContent(contentID, type);
        }
      }
    }
  }

  /**
   * Index content marked as last and mark the job as completed.
   *
   * @param db connection to the DB
   */
  public void complete(Database db) {
    // Each group flushes its pending item with last=true. A batch with nothing pending returns
    // early and is not marked computed here.
    for(Map.Entry<Group, GroupBatch> entry : this.batches.entrySet()) {
      GroupBatch batch = entry.getValue();
      Group group = entry.getKey();
      batch.indexLastOne(db, group, true);
    }
    // The URL batch is flushed last, with a null group.
    this.urlBatch.indexLastOne(db, null, true);
  }

  /**
   * Handles batch indexing for a specific group
   */
  private static class GroupBatch {

    /**
     * The batch
     */
    private final IndexBatch batch;

    /**
     * The requester that created the batch in index master
     */
    private final PSRequester requester;

    /**
     * Last content ID to index
     */
    private @Nullable String lastContentID = null;

    /**
     * Last content type to index
     */
    private @Nullable PSContentType lastContentType = null;

    /**
     * Last content parameters to index (only for URI)
     */
    private @Nullable Map<String, String> lastParameters = null;

    /**
     * Last content slow lane setting (only for URI)
     */
    private boolean lastSlowLane = false;

    /**
     * Last content is a comment
     */
    private boolean lastIsComment = false;

    /**
     * Creates a new batch group for the specified group.
     * Will be handled with high priority.
     *
     * @param group the group
     * @param req   the requester
     */
    public GroupBatch(Group group, PSRequester req) {
      // The batch name has the form "groupId/groupName/process". The URL batch uses
      // "urls/urls/process" to keep the same three-part shape.
      this.batch = new IndexBatch(group.getId() + "/" + group.getName() + "/" + req.getProcess(), IndexJob.Priority.HIGH);
      this.requester = req;
    }

    /**
     * Creates a new batch for URLs.
     * Will be handled with high priority.
     *
     * @param req the requester
     */
    public GroupBatch(PSRequester req) {
      this.batch = new IndexBatch("urls/urls/" + req.getProcess(), IndexJob.Priority.HIGH);
      this.requester = req;
    }


    /**
     * Index what should have been indexed lastly.
     * The last one to index should have been kept aside to set the computed flag to the batch accordingly.
     *
     * @param db   Connection to URI database
     * @param grp  The group, can be null for external URLs
     * @param last Mark this as the last one
     */
    public void indexLastOne(Database db, @Nullable Group grp, boolean last) {
      // With nothing pending this is a no-op, so calling it again right after a flush does
      // nothing.
      if (this.lastContentID == null) return;

      // increase total
      if (this.lastIsComment) this.batch.increaseTotal();
      // A comment or task adds two to the total because two jobs are launched below, one as
      // COMMENT and one as TASK.
      this.batch.increaseTotal();

      // if it is the last one, we compute exactly knowing how many is remaining
      if (last) this.batch.setComputed();

      // The total and the computed flag are final before any job is launched for this item.
      IndexMaster master = IndexMaster.getInstance();

      // launch indexer
      if (this.lastIsComment) {
        // The same content ID is indexed both as a comment and as a task, with no parameters and
        // no slow lane.
        master.launchIndexJob(this.lastContentID, PSContentType.COMMENT, this.batch, grp, db, null, this.requester, false, false);
        master.launchIndexJob(this.lastContentID, PSContentType.TASK, this.batch, grp, db, null, this.requester, false, false);
      } else if (this.lastContentType == PSContentType.URL) {
        // The URI ID is the first part of the content ID, and the deleted flag is also read back
        // from the content ID.
        master.indexURL(IndexUtils.getURIContentIDs(this.lastContentID)[0], IndexUtils.isContentDeleted(this.lastContentID), this.batch, this.requester);
      } else {
        master.launchIndexJob(this.lastContentID, this.lastContentType, this.batch, grp, db, this.lastParameters, this.requester, false, this.lastSlowLane);
      }

      // empty this
      this.lastContentID = null;
      // Clearing every field makes the next call return early until new content is set.
      this.lastContentType = null;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = false;
    }

    /**
     * Sets the last content to index (not handled yet).
     *
     * @param cid  the content ID
     * @param type the content type
     */
    protected void setLastContent(String cid, PSContentType type) {
      this.lastContentID = cid;
      this.lastContentType = type;
      this.lastParameters = null;
      this.lastSlowLane = false;
      // A content ID given as either COMMENT or TASK is later launched as both types.
      this.lastIsComment = PSContentType.COMMENT.equals(type) || PSContentType.TASK.equals(type);
    }

    /**
     * Sets the last URI to index (not handled yet).
     *
     * @param uri     the URI
     * @param version the version or null to index latest
     * @param group   the group
     * @param delete  whether to delete
     */
    protected void setLastContent(URI uri, @Nullable Long version, @Nullable Group group, boolean delete) {
      // The version and the delete flag are encoded into the content ID itself.
      this.lastContentID = IndexUtils.buildURIContentID(uri.getId(), version, delete);
      this.lastContentType = IndexUtils.toContentType(uri);
      // Parameters are built only when a group is known; the URL batch passes null.
      this.lastParameters = group == null ? null : IndexUtils.buildParameters(uri, group, version);
      this.lastSlowLane = IndexMaster.getInstance().isSlowLane(uri);
      this.lastIsComment = false;
    }

    /**
     * Sets the last Xlink to index (not handled yet).
     *
     * @param xl     the Xlink
     * @param delete whether to delete
     */
    protected void setLastContent(XLink xl, boolean delete) {
      this.lastContentID = IndexUtils.buildCommentContentID(xl.getId(), delete);
      // The type stays null because lastIsComment sends this item down the comment branch, which
      // never reads the type.
      this.lastContentType = null;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = true;
    }

  }

}
