package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for a ObvaVik document.
 */
public final class DocumentContent implements Content {

  /**
   * Used to log errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContent.class);

  /**
   * The id of the document.
   */
  private final Long id;

  /**
   * The id of the group.
   */
  private final @Nullable Long groupID;

  /**
   * The id of the release if required
   */
  private final @Nullable Long releaseID;

  /**
   * The index job if any
   */
  private final @Nullable IndexJob job;

  /**
   * The resolved media type for the document.
   */
  private @Nullable String mediatype = null;

  /**
   * The workflow XML for this document.
   */
  private @Nullable String workflowAsXML = null;

  /**
   * The publications XML for this document.
   */
  private @Nullable String publicationsAsXML = null;

  /**
   * The PSML for this document.
   */
  private @Nullable String uriAsPSML = null;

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
   * The actual content stream if applicable.
   */
  private @Nullable InputStream contentStream = null;

  /**
   * The file.
   */
  private @Nullable File contentFile = null;

  /**
   * Constructor
   *
   * @param id      the id of the document
   * @param groupid the id of the group
   */
  public DocumentContent(Long id, Long groupid, @Nullable Long releaseID, @Nullable IndexJob job) {
    // Only the ids and the job are stored here. Everything else is loaded from the database on the
    // first getter call, through resolve().
    this.id = id;
    this.groupID = groupid;
    this.releaseID = releaseID;
    this.job = job;
  }

  /**
   * Static method for delete only document content
   *
   * @param id        the id of the URI to delete
   * @param releaseID the release ID
   *
   * @return document content with only the delete rule
   */
  public static DocumentContent deleteDocumentContent(Long id, Long releaseID) {
    // Builds an instance that is deleted from the start, so it needs no group or job. Its delete
    // rule covers one release if releaseID is set, or all releases if not.
    return new DocumentContent(id, releaseID);
  }

  /**
   * Private constructor for creating delete only document content
   *
   * @param id the id of the URI to delete
   * @param releaseID the release ID
   */
  private DocumentContent(Long id, Long releaseID) {
    this.id = id;
    this.releaseID = releaseID;
    // Setting deleted before resolve() means resolveDeleted() returns at once, so no content,
    // workflow or publication data is ever loaded for this instance.
    this.deleted = true;
    this.groupID = null;
    this.job = null;
  }

  @Override
  public String getContentID() {
    return this.id.toString();
  }

  public ContentType getContentType() {
    return PSContentType.DOCUMENT;
  }

  @Override
  public @Nullable InputStream getSource() throws IndexException {
    // Every getter except getDeleteRule() resolves lazily, and resolve() runs at most once per
    // instance.
    if (!this.resolved) {
      resolve();
    }
    // A deleted document yields no stream, even if a stream field was set.
    if (isDeleted()) {
      return null;
    } else {
      return this.contentStream;
    }
  }

  @Override
  public @Nullable String getMediaType() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.mediatype;
  }

  @Override
  public @Nullable File getFile() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    if (isDeleted()) {
      return null;
    } else {
      return this.contentFile;
    }
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.deleted;
  }

  public DeleteRule getDeleteRule() {
    // This does not call resolve(). For a normal instance, deleted is only true here if a getter
    // has already resolved it. A release id always takes precedence, so release content gets the
    // single-release rule even when deleted.
    if (this.releaseID != null)
      return DeleteRules.newDeleteSingleDocumentReleaseQuery(this.id, this.releaseID);
    if (this.deleted)
      return DeleteRules.newDeleteAllDocumentReleasesQuery(this.id);
    else
      return DeleteRules.newDocumentDeleteRule(this.id);
  }

  public @Nullable String getWorkflowXML() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.workflowAsXML;
  }

  public @Nullable String getPublicationsXML() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.publicationsAsXML;
  }

  public @Nullable String getURIAsPSML() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.uriAsPSML;
  }

  @Override
  public String toString() {
    return this.id.toString();
  }

  /**
   * Resolve the content of the document, if applicable.
   */
  private void resolve() throws IndexException {
    // Avoid overhead if we are resolved
    if (this.resolved) return;

    // All reads share one transaction that is committed at the end. Any failure aborts it, and the
    // database is always closed in the inner finally.
    try {
      Database db = Database.open();
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        URI uri = DatabaseQuery.getURIById(db, this.id);
        Group group = DatabaseQuery.getGroupById(db, this.groupID);

        // Must run before any content is loaded. When the document counts as deleted, the only
        // remaining step is the commit.
        resolveDeleted(uri, group, db);

        if (!this.deleted) {

          this.mediatype = uri.getType();
          // Stays -1 unless an internal file is fetched. A value of -1 skips both the stored-size
          // update and the size warning below.
          long size = -1;
          boolean isPSML = URIRule.isPSML(uri);

          // Get PSML content for non-PSML documents
          if (!isPSML) {
            // Non-PSML documents also get a PSML form, held apart from the main content.
            DocumentContentResolver psmlResolver = new DocumentContentResolver(this.id, group.getName());
            psmlResolver.setPSMLFormat(true);
            psmlResolver.setReleaseId(this.releaseID);
            StringWriter psml = new StringWriter();
            IOUtils.copy(psmlResolver.getContent(db), psml, StandardCharsets.UTF_8);

            // Remove XML declaration in the PSML
            this.uriAsPSML = XMLUtils.removeXMLDeclaration(psml.toString());

            // Get file if it's internal
            if (uri != null && !URIs.isExternal(uri) && !"folder".equals(uri.getType())) {
              // The fetcher is closed on leaving this block. Only the file reference and the
              // length read before closing are kept.
              try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
                this.contentFile = fetcher.getFile();
                size = fetcher.getContentLength();
              }
            }
          }

          // No file, get content by resolving XML
          if (this.contentFile == null) {
            DocumentContentResolver resolver = new DocumentContentResolver(this.id, group.getName());
            resolver.setReleaseId(this.releaseID);

            // Resolve transclusion as admin
            UserDetails.Builder userDetails = new UserDetails.Builder();
            userDetails.setFlags("admin", "");
            resolver.setTransclude(userDetails.build());

            // Resolve content into stream
            this.contentStream = resolver.getContent(db);
          }

          // Get additional workflow and publication details
          this.workflowAsXML = IndexUtils.getWorkflowXML(db, uri, this.releaseID);
          this.publicationsAsXML = IndexUtils.getPublicationsXML(db, uri, this.releaseID);

          if (!isPSML) {
            // Update URI size if available
            Long uriSize = uri.getSize();
            // The stored size is written only when it is known and differs from the stored one.
            // The change takes effect with the commit below.
            if (size >= 0 && (uriSize == null || uriSize.longValue() != size)) {
              uri.setSize(size);
            }

            // Log if exceeds maxIndexingSize
            int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
            // This only reports the size. The file is still returned. Delete-only instances have
            // no job, so they never warn.
            if (this.job != null && size > maxSize) {
              IndexListener listener = IndexMaster.getInstance().getListener();
              listener.warn(this.job, "Content for document with ID "+uri.getId()+" was not indexed as it exceeds the maxIndexingSize of "+maxSize+" bytes");
            }
          }
        }

        tr.commit();
      } catch (Exception ex) {
        // tr is still null if creating the Transaction threw, so there is nothing to abort.
        if (tr != null) {
          tr.abort();
        }
        throw ex;
      } finally {
        db.close();
        db = null;
      }
    } catch (IOException ex) {
      // Catch order matters: IO and database errors get their own messages before the general
      // Exception case.
      throw new IndexException("Failed to resolve content because of a IO error: "+ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new IndexException("Failed to resolve content because of a Database error: "+ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new IndexException("Failed to resolve content: "+ex.getMessage(), ex);
    } catch (Throwable ex) {
      // Errors that are not Exceptions are only logged. The instance then reports whatever was set
      // before the failure.
      LOGGER.warn("Failed to resolve content", ex);
      return;
    } finally {
      // Marked resolved even on failure, so a failed resolve is never retried.
      this.resolved = true;
    }
  }

  private void resolveDeleted(@Nullable URI uri, @Nullable Group group, Database db) throws DatabaseException, IOException {
    // Don't reset the value
    if (this.deleted) return;
    
    // A missing URI or group, or a URI outside the group, counts as deleted. Each later check runs
    // only while deleted is still false.
    this.deleted  = (uri == null || group == null || !URIRule.belongsToGroup(db, this.id, group.getName()));
    if (this.deleted) return;

    // Ignore URIs flagged to be ignored by the index
    this.deleted  = IndexUtils.shouldIgnoreURI(uri, db);
    if (this.deleted) return;

    // Check that the release exists
    if (this.releaseID != null) {
      XLink release = DatabaseQuery.getXLinkById(db, this.releaseID);

      // A release that no longer exists or has been archived makes this release's content count as
      // deleted.
      this.deleted = release == null || XLinks.isArchived(release);
    }
  }

}
