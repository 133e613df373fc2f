package com.obvavik.search.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.content.Content;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content ids have the form "deleted-id" or "deleted-id-releaseid". For example, "false-42-7" is
 * version 7 of URI 42 and "true-42" is deleted content 42. The parsers below and PSContentFetcher
 * rely on this order.
 */
public final class IndexUtils {

  private IndexUtils() {
  }

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

  public static String buildURIContentID(Long uriid, boolean delete) {
    return buildURIContentID(uriid, null, delete);
  }

  /**
   * Uses the same leading flag as URI ids, so isContentDeleted works for both. For example, xlink
   * 5 that is not deleted gives "false-5".
   */
  public static String buildCommentContentID(Long xlinkId, boolean delete) {
    return delete + "-" + xlinkId;
  }

  /**
   * Builds an id for the URI based on its uriid
   *
   * @param uriid     The uriid of the URI
   * @param releaseID The releaseid if a version
   * @param delete    If the content is for a document that's been deleted.
   *
   * @return The id to use.
   */
  public static String buildURIContentID(Long uriid, @Nullable Long releaseID, boolean delete) {
    // The order must stay deleted, uriid, release, because getURIContentIDs reads part 1 as the
    // uriid and part 2 as the release.
    Collection<String> parts = new ArrayList<>(3);
    parts.add(Boolean.toString(delete));
    parts.add(uriid.toString());
    if (releaseID != null) parts.add(releaseID.toString());
    return String.join("-", parts);
  }

  public static boolean isContentDeleted(@Nullable String id) {
    // Only a "true-" prefix marks deletion; null or any other prefix counts as not deleted.
    return id != null && id.startsWith("true-");
  }

  public static boolean shouldIgnoreURI(@Nullable URI uri, Database db ) throws QueryFailedException, IOException {
    // A null URI is reported as ignored instead of failing.
    if ( uri == null ) return true;

    Group defaultGroup = URIRule.getDefaultGroupForURI(uri);
    // Without a default group there are no group properties to read, so the URI is skipped and
    // logged.
    if (defaultGroup == null) {
      LOGGER.error("Unable to index as no default group for URI ID: {} Path: {}", uri.getId(), uri.getPath());
      return true;
    }

    Properties props = GroupProperties.get(db, defaultGroup);
    String ignoreFolders = (String) props.get("indexIgnoreFolders");
    List<String> indexIgnoreFolders = null;

    if (ignoreFolders != null) {
      // The property is a comma list with an optional space after each comma, so "drafts, old"
      // gives drafts and old. It is copied because Arrays.asList is fixed-size and "archive" is
      // added next.
      indexIgnoreFolders = new ArrayList<>(Arrays.asList(ignoreFolders.split(", ?")));
    } else {
      indexIgnoreFolders = new ArrayList<>();
    }

    // "archive" is always ignored, whatever the property says.
    indexIgnoreFolders.add("archive");

    String sitePrefix = GlobalSettings.getSitePrefix();

    for (String folder : indexIgnoreFolders) {
      // Hyphens in the group name become path levels. For example, prefix "/ps", group "dept-team"
      // and folder "archive" give "/ps/dept/team/archive".
      String ignorePath = sitePrefix + "/" + defaultGroup.getName().replace('-', '/') + "/" + folder;
      // Matches the folder itself or anything below it. The trailing "/" keeps "archive2" from
      // matching "archive".
      if (uri.getPath().equals(ignorePath) || uri.getPath().startsWith(ignorePath + "/")) {
        return true;
      }
    }

    return false;
  }

  /**
   * Extract the uriid and releaseid values from the content reference.
   *
   * @param id The content reference
   *
   * @return An array with the uriid and releaseid (can be null).
   */
  public static @Nullable Long[] getURIContentIDs(String id) {
    // Part 0 is the deleted flag and is skipped, and a two-part id gives a null release. An id
    // without a dash or with a non-numeric part throws.
    String[] parts = id.split("-");
    return new Long[] {
      Long.parseLong(parts[1]),
      parts.length > 2? Long.valueOf(Long.parseLong(parts[2])) : null
    };
  }

  /**
   * Extract the xlinkid from the comment content reference
   *
   * @param id The content reference
   *
   * @return The xlinkid or null.
   */
  public static @Nullable Long getCommentContentID(String id) {
    String[] parts = id.split("-");
    // Null only when the id contains no dash.
    return parts.length > 1? Long.valueOf(Long.parseLong(parts[1])) : null;
  }

  /**
   * Returns the URI content to use for indexing
   *
   * @param uri       The URI object
   * @param groupId   The group ID to index
   * @param releaseID The releaseID for version
   * @param withGroups Whether to extract other groups for the URI
   *
   * @return The URI content to use for indexing
   */
  public static Content toContent(URI uri, @Nullable Long groupId, Long releaseID, boolean withGroups) {
    // Must classify the same way as toContentType (external, folder, then document) so a content
    // object and its type agree.
    if (URIs.isExternal(uri)) {
      return new URLContent(uri.getId(), groupId, releaseID, withGroups);
    } else if ("folder".equals(uri.getType())) {
      return new FolderContent(uri.getId(), groupId);
    } else {
      return new DocumentContent(uri.getId(), groupId, releaseID, null);
    }
  }

  /**
   * Returns the content type to use for indexing this URI
   *
   * @param uri The URI object
   *
   * @return The content type to use for indexing
   */
  public static PSContentType toContentType(URI uri) {
    if (URIs.isExternal(uri)) {
      return PSContentType.URL;
    } else if ("folder".equals(uri.getType())) {
      return PSContentType.FOLDER;
    } else {
      return PSContentType.DOCUMENT;
    }
  }

  public static Map<String, String> buildParameters(URI uri, @Nullable Group group, @Nullable Long releaseID) {
    Map<String, String> params = new HashMap<>();
    // The "#version" suffix marks a version entry, so URI 42 with any release gives "42#version".
    // The release id itself is not included.
    params.put("psid-field-value", uri.getId().toString()+(releaseID != null? "#version" : ""));
    if (group != null) params.put("groupname", group.getName());
    return params;
  }

  /**
   * Collects the XML for the workflow
   * @param db        The database to query
   * @param uri       The URI to get the workflow for
   * @param releaseid The release id if version
   * @return The workflow XML
   * @throws QueryFailedException      If thrown by Database
   */
  public static @Nullable String getWorkflowXML(Database db, URI uri, Long releaseid) throws QueryFailedException {
    List<XLink> workflows = URIRule.getWorkflowsForURI(db, uri, null);
    // Null instead of an empty element when the URI has no workflows.
    if (workflows.isEmpty()) return null;
    try (UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML)) {
      xml.writeWorkflow(workflows, false, true, null, releaseid);
      return xml.toString();
    }
  }

  /**
   * Returns the XML for the publications
   *
   * @param db The database to query
   * @param uri The URI to get the publication for
   * @param releaseID The release id if version
   *
   * @return The publications XML
   * @throws QueryFailedException      If thrown by Database
   */
  public static @Nullable String getPublicationsXML(Database db, URI uri, @Nullable Long releaseID)
      throws QueryFailedException {

    Set<Publication> pubs;
    // A version gets only its own publication. A document gets the publications embedding it plus
    // the one rooted at it.
    if (releaseID != null) {
      // if a version, only add the publication for that version.
      pubs = new HashSet<>();
      Publication pub = DatabaseQuery.getPublicationByVersion(db, releaseID);
      if (pub != null) pubs.add(pub);
    } else {
      // If a document, search for publications including it
      // and publication built from it.
      pubs = new HashSet<>(DatabaseQuery.getPublicationsByURIEmbeded(db, uri.getId()));
      Publication root = DatabaseQuery.getPublicationByRootURI(db, uri);
      if (root != null) pubs.add(root);
    }

    return toPublicationXML(pubs);
  }

  public static @Nullable String getPublicationsXML(Database db, Locator loc)
      throws QueryFailedException {

    List<Publication> pubs = DatabaseQuery.getPublicationsByLocator(db, loc);
    return toPublicationXML(pubs);
  }

  /**
   * Writes the array of publications as XML.
   *
   * @param publications The collection of publications to generate the XML for.
   * @return The publications as XML
   */
  private static @Nullable String toPublicationXML(Collection<Publication> publications) {
    // Null instead of an empty collection element.
    if (publications.isEmpty()) return null;
    try (UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML)) {
      xml.startCollection("publications");
      for (Publication pub : publications) {
        Publications.print(pub, xml);
      }
      xml.endCollection();
      return xml.toString();
    }
  }

}
