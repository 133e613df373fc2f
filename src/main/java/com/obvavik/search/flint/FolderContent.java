package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for a ObvaVik folder.
 */
public final class FolderContent implements Content {

  /**
   * Used to log errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FolderContent.class);

  /**
   * The id of the folder.
   */
  private final Long id;

  /**
   * The id of the group.
   */
  private final Long groupID;

  /**
   * <code>true</code> if the content has been resolved;
   * <code>false</code> otherwise.
   */
  private boolean resolved = false;

  /**
   * <code>true</code> if the content has been deleted;
   * <code>false</code> otherwise.
   */
  private boolean deleted = false;

  /**
   * The actual content.
   */
  private @Nullable InputStream contentStream = null;

  /**
   * Constructor
   *
   * @param id      the id of the folder
   * @param groupID the id of the group
   */
  public FolderContent(Long id, Long groupID) {
    // Nothing is loaded here. Resolution happens on the first call to getSource() or isDeleted().
    this.id = id;
    this.groupID = groupID;
  }

  @Override
  public String getContentID() {
    return this.id.toString();
  }

  public ContentType getContentType() {
    return PSContentType.FOLDER;
  }

  @Override
  public @Nullable InputStream getSource() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    if (this.deleted) {
      return null;
    } else {
      return this.contentStream;
    }
  }

  /**
   * Folders are only ever provided as a PSML stream, never as a file.
   */
  @Override
  public @Nullable File getFile() {
    return null;
  }

  @Override
  public String getMediaType() {
    // Fixed media type, so this getter needs no resolve.
    return Constants.FOLDER_MIME_TYPE;
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.deleted;
  }

  public DeleteRule getDeleteRule() {
    // The delete rule does not depend on the resolved state.
    return DeleteRules.newFolderDeleteRule(this.id);
  }

  private void resolve() throws IndexException {
    if (this.resolved) return;
    // Declared outside the try so the URIException handler can abort or commit it.
    Transaction tr = null;
    try {
      Database db = Database.open();
      try {
        tr = new Transaction(db);
        tr.begin();

        URI uri = DatabaseQuery.getURIById(db, this.id);
        this.deleted = uri == null;

        if (!this.deleted) {
          // Ignore URIs flagged to be ignored by the index
          this.deleted  = IndexUtils.shouldIgnoreURI(uri, db);
        }

        if (!this.deleted) {
          Group group = DatabaseQuery.getGroupById(db, this.groupID);
          DocumentContentResolver psmlResolver = new DocumentContentResolver(this.id, group.getName());
          // Resolve the folder in PSML mode
          psmlResolver.setPSMLFormat(true);

          // Resolve content into stream
          this.contentStream = psmlResolver.getContent(db);
        }

        // Commit the transaction
        tr.commit();
      } catch (URIException ex) {
        // The URI may have been deleted meanwhile: wait and check again
        Thread.sleep(200L);
        // After a 200 ms pause, the URI is read again. If it still exists, the error is real and
        // is rethrown. If it is gone, the folder is treated as deleted. An interrupt during the
        // pause ends as an IndexException through the outer handler.
        URI uri = DatabaseQuery.getURIById(db, this.id);
        if (uri != null) {
          if (tr != null) {
            tr.abort();
          }
          throw ex;
        }
        tr.commit();
        // The folder has been deleted by the time we attempt to process it
        this.deleted = true;

      } catch (Exception ex) {
        if (tr != null) tr.abort();
        throw ex;
      } finally {
        db.close();
        db = null;
      }
    } catch (Exception ex) {
      // Wraps everything, including the rethrown URIException, as an IndexException.
      throw new IndexException("Failed to resolve content: "+ex.getMessage(), ex);
    } catch (Throwable t) {
      LOGGER.warn("Failed to resolve content", t);
      return;
    } finally {
      // Set even after a failure, so resolution is never retried.
      this.resolved = true;
    }
  }

}
