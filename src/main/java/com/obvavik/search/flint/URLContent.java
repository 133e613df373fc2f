package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Flint content that resolves to a URL.
 *
 */
public final class URLContent implements Content {

  /**
   * Flint logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLContent.class);

  /**
   * The ID, which is the psid of the URL.
   */
  private final Long id;

  /**
   * A release ID (if associated with a URL in a release)
   */
  private final @Nullable Long releaseID;

  /**
   * The ID of the group to which this URL is attached
   */
  private final @Nullable Long groupID;

  /**
   * Whether to include information about other groups referencing this id
   */
  private final boolean includeGroups;

  /**
   * If the URL has been deleted
   */
  private boolean deleted = false;

  /**
   * Whether the content was resolved yet.
   */
  private boolean resolved = false;

  /**
   * The stream to provide.
   */
  private @Nullable InputStream contentStream = null;

  /**
   * Other interesting information
   */
  private @Nullable String extraXML = null;

  /**
   * Creates a new content based on the given ID.
   *
   * @param id      The unique ID of the URL.
   * @param groupid The Id of the group where the URL is located
   */
  public URLContent(Long id, @Nullable Long groupid, @Nullable Long releaseID, boolean includeGroups) {
    // A null group means the URL is indexed across all groups, which is the only case that
    // produces the extra XML.
    this.id        = id;
    this.groupID   = groupid;
    this.releaseID = releaseID;
    this.includeGroups = includeGroups;
  }

  /**
   * Creates a new content based on the given ID that should be deleted.
   * @param id   The unique ID of the URL.
   * @param releaseID The ID of the release if this is for a release
   */
  public static URLContent deleteURLContent(Long id, Long releaseID) {
    // Content built this way is deleted from the start, so resolve skips the archive checks and
    // loads nothing.
    return new URLContent(id, releaseID);
  }

  /**
   * Internal constructor for a content that should be deleted.
   */
  private URLContent(Long id, Long releaseID) {
    this.id        = id;
    this.releaseID = releaseID;
    this.deleted   = true;
    this.groupID   = null;
    this.includeGroups = false;
  }

  public ContentType getContentType() {
    return PSContentType.URL;
  }

  @Override
  public @Nullable File getFile() {
    return null;
  }

  public @Nullable String getExtraXML() throws IndexException {
    if (!this.resolved) resolve();
    return this.extraXML;
  }

  @Override
  public String getContentID() {
    return this.id.toString();
  }

  @Override
  public @Nullable InputStream getSource() throws IndexException {
    if (!this.resolved) resolve();
    if (isDeleted()) return null;
    return this.contentStream;
  }

  @Override
  public String getMediaType() throws IndexException {
    // The type is constant, yet resolution still runs, so this call can throw IndexException.
    if (!this.resolved) resolve();
    return Constants.URL_MIME_TYPE;
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) resolve();
    return this.deleted;
  }

  /**
   * The delete rule does not resolve, so deleted reflects only the constructor here. A release ID
   * targets that single release entry, a deletion without a release removes all release entries,
   * and otherwise the generic rule applies.
   */
  public DeleteRule getDeleteRule() {
    // A very specific one for a release
    if (this.releaseID != null)
      return DeleteRules.newDeleteSingleURLReleaseQuery(this.id, this.releaseID);

    // Generic one
    if (this.deleted)
      return DeleteRules.newDeleteAllURLReleasesQuery(this.id);

    else
      return DeleteRules.newURLDeleteRule(this.id);
  }

  @Override
  public String toString() {
    return this.id.toString();
  }

  // Internal methods
  // ----------------------------------------------------------------------------------------

  /**
   * Resolves the URL.
   *
   * <p>When the method returns the <i>resolved</i> flag is set to <code>true</code> and if the
   * content has not been deleted, the stream is ready to be used.
   *
   * @throws IndexException If the content could not be resolved.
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

        // Get the URI to check that it's still in there
        URI uri = DatabaseQuery.getURIById(db, this.id);
        // A URL is deleted if archived, and, when a release ID is set, also if that release XLink
        // is missing or archived.
        if (!this.deleted) {
          this.deleted = uri.isArchived();

          // If it's a deleted release URL remove the XLink accordingly
          if (!this.deleted && this.releaseID != null) {
            // Find XLink
            XLink release = DatabaseQuery.getXLinkById(db, this.releaseID);
            this.deleted = release == null || XLinks.isArchived(release);
          }
        }
        if (!this.deleted) {
          Group group = this.groupID == null? null : DatabaseQuery.getGroupById(db, this.groupID);
          // Load content
          DocumentContentResolver resolver = new DocumentContentResolver(this.id, group == null? null : group.getName());
          resolver.setPSMLFormat(true);
          resolver.setReleaseId(this.releaseID);
          // The stream is read later by the translator and is not closed here.
          this.contentStream = resolver.getContent(db);

          // Are we indexing all URIs
          if (group == null) {
            // Example output: <extra reversexref-count="3"><group name="a" id="12"/></extra>, with
            // group elements only when includeGroups is set.
            XMLStringWriter extra = new XMLStringWriter(XML.NamespaceAware.No);
            extra.openElement("extra");
            // Count reverse XRefs
            extra.attribute("reversexref-count", DatabaseQuery.getXLinksCountByReverseXRefsURIAllGroups(db, this.id).intValue());
            // Include other groups?
            if (this.includeGroups) {
              Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, this.id);
              for (Group agroup : groups) {
                extra.openElement("group");
                extra.attribute("name", agroup.getName());
                extra.attribute("id", agroup.getId().toString());
                extra.closeElement();
              }
            }
            extra.closeElement();
            this.extraXML = extra.toString();
          }
        }

        // Commit
        tr.commit();

      } finally {
        if (tr != null) tr.abort();
        db.close();
        db = null;
      }
    } catch (URIException ex) {
      throw new IndexException("Failed to resolve content because of a URI error: "+ex.getMessage(), ex);

    } catch (DatabaseException ex) {
      throw new IndexException("Failed to resolve content because of a Database error: "+ex.getMessage(), ex);

    } catch (Exception ex) {
      // Checked and runtime exceptions all become IndexException. Only Errors reach the Throwable
      // branch, which logs and leaves the stream null.
      throw new IndexException("Failed to resolve content: "+ex.getMessage(), ex);

    } catch (Throwable ex) {
      LOGGER.warn("Failed to resolve content", ex);

    } finally {
      // Marked resolved even after a failure, so later getters return the partial state without
      // retrying.
      this.resolved = true;
    }
  }

}
