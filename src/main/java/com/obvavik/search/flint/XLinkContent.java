package com.obvavik.search.flint;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Flint content that resolves to a comment or a task.
 *
 */
public final class XLinkContent implements Content {

  /**
   * Flint logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkContent.class);

  /**
   * The ID, which is the psid of the comment.
   */
  private final Long               id;

  /**
   * Whether the XLink is a task.
   */
  private final boolean            asTask;

  /**
   * The ID used by the delete rule: for a task the ID of the thread root unless a deletion
   * was requested, otherwise the ID of the XLink itself.
   */
  private @Nullable Long deleteID = null;

  /**
   * Whether the content was resolved yet.
   */
  private boolean resolved = false;

  /**
   * Whether this content was deleted.
   */
  private boolean deleted = false;

  /**
   * The media type to use, depending on whether this is a task or a comment.
   */
  private @Nullable String mediatype = null;

  /**
   * The ID of the group the XLink belongs to.
   */
  private @Nullable Long groupID = null;

  /**
   * The serialized XML content to provide.
   */
  private byte @Nullable [] content = null;

  /**
   * The publications affected by the comment (if any).
   */
  private @Nullable String publicationsAsXML = null;

  /**
   * Creates a new PS content based on the given ID.
   *
   * @param id The unique ID of the comment.
   */
  public XLinkContent(Long id, Long groupID, boolean asTask) {
    // The group ID is checked in resolve to decide whether the XLink still belongs to this group.
    this.id        = id;
    this.asTask    = asTask;
    this.groupID   = groupID;
  }

  /**
   * Creates a new PS content based on the XLink being deleted.
   *
   * @param id The unique ID of the comment.
   * @param asTask Whether the deleted XLink was a task.
   */
  public static XLinkContent deleteXLinkContent(Long id, boolean asTask) {
    return new XLinkContent(id, asTask);
  }

  /**
   * Internal constructor for a content that should be deleted.
   */
  private XLinkContent(Long id, boolean asTask) {
    this.id      = id;
    this.asTask  = asTask;
    // Content built this way stays deleted, and its delete rule uses its own ID, not the thread
    // root.
    this.deleted = true;
    this.groupID = null;
  }

  public ContentType getContentType() {
    return PSContentType.COMMENT;
  }

  public @Nullable String getPublicationsXML() throws IndexException {
    if (!this.resolved) resolve();
    return this.publicationsAsXML;
  }

  @Override
  public String getContentID() {
    return this.id.toString();
  }

  @Override
  public @Nullable InputStream getSource() throws IndexException {
    if (!this.resolved) resolve();
    if (isDeleted()) return null;
    // otherwise return the serialized XML
    return new ByteArrayInputStream(this.content);
  }

  @Override
  public @Nullable File getFile() {
    return null;
  }

  @Override
  public @Nullable String getMediaType() throws IndexException {
    if (!this.resolved) resolve();
    return this.mediatype;
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) resolve();
    return this.deleted;
  }

  /**
   * deleteID is set only in resolve and stays null until resolution has run.
   */
  public DeleteRule getDeleteRule() {
    return this.asTask?
        DeleteRules.newTaskDeleteRule(this.deleteID) :
          DeleteRules.newCommentDeleteRule(this.deleteID);

  }

  /**
   * Resolves the comment or task and loads its content.
   */
  private void resolve() throws IndexException {
    if (this.resolved) return;
    try {
      // Start transaction
      Database db = Database.open();
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        XLink xl = DatabaseQuery.getXLinkById(db, this.id);
        // For tasks, the thread root decides group membership and is the discussion indexed, so
        // indexing a reply indexes its whole task.
        XLink taskRoot = xl != null && this.asTask? XLinks.getThreadRoot(xl) : null;
        Group group = DatabaseQuery.getGroupById(db, this.groupID);

        // Check if XLink has been deleted from the source group
        boolean deleteRequested = this.deleted;
        if (!this.deleted) {
          // The checks run in order: a missing XLink is deleted first, then one outside the group.
          this.deleted = xl == null;
        }
        if (!this.deleted) {
          this.deleted = !XLinkRule.belongsToGroup(taskRoot != null? taskRoot : xl, group);
        }

        try (UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML)) {
          if (this.asTask) {
            this.mediatype = Constants.TASK_MIME_TYPE;
            // Is the xlink there but not a task?
            if (!this.deleted && !XLinkRule.isTask(xl)) this.deleted = true;
            // If the XLink is for a sub-comment, use the thread root ID
            this.deleteID = taskRoot != null && !deleteRequested? taskRoot.getId() : this.id;
            if (!this.deleted) {
              Discussion task = new Discussion(taskRoot, Collections.singleton(group.getName()));
              // Load a maximum of 1000 comments...
              task.loadAllComments(db, 1000);
              // A reply count of -1 marks the task as not indexable, and it is handled as a
              // deletion.
              if (task.getReplyCount() == -1) {
                // Should not be indexed
                this.deleted = true;
              } else {
                task.loadUri(db, group);
                xml.writeDiscussion(task, "task", db, null, true, true, true, null);
              }
            }
          } else {
            this.mediatype = Constants.COMMENT_MIME_TYPE;
            if (!this.deleted) this.deleted = XLinks.isArchived(xl);
            // check xlink is not a workflow
            if (!this.deleted && "Workflow".equals(xl.getContentRole()))
              this.deleted = true;
            // For comments, the delete ID is the XLink's own ID, falling back to the constructor
            // ID when the XLink is gone.
            this.deleteID = xl == null? this.id : xl.getId();
            // Get XML for non-deleted comment
            if (!this.deleted) {
              xml.writeComment(xl, db, null, null, true, true, true, true, null);
            }
          }
          // Content is always serialized, but getSource returns null for deleted content.
          this.content = xml.toString().getBytes(StandardCharsets.UTF_8);
        }

        // Publications are computed whenever the XLink still exists, even when it is deleted for
        // indexing purposes.
        if (xl != null) {
          // Get publication(s) affected for indexing
          Locator loc = LocatorRule.getLocatorByXLink(xl);
          if (loc != null) {
            this.publicationsAsXML = IndexUtils.getPublicationsXML(db, loc);
          }
        }

        // Commit
        tr.commit();

      } catch (Exception ex) {
        // The transaction is aborted only on failure, and the exception is rethrown for conversion
        // below.
        if (tr != null) tr.abort();
        throw ex;
      } finally {
        db.close();
        db = null;
      }
    } catch (Exception ex) {
      throw new IndexException("Failed to resolve content: "+ex.getMessage(), ex);
    } catch (Throwable ex) {
      // Only Errors reach this branch, and they are logged rather than rethrown.
      LOGGER.warn("Failed to resolve content", ex);

    } finally {
      // Marked resolved even after a failure, so later getters do not retry.
      this.resolved = true;
    }
  }

}
