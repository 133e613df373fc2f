// Stand-in for com.obvavik.base.rule.URIRule (the server's framework): rules about URIs (folders, documents, URLs).
package com.obvavik.base.rule;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Store;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Static rules about URIs. */
public final class URIRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /** Media type of PSML documents. */
  private static final String PSML = "application/vnd.obvavik.psml+xml";

  private URIRule() {}

  /**
   * Records an event in the history of a URI; the data keep no history, so it is logged.
   *
   * @param uri    the URI
   * @param member who did it
   * @param date   when
   * @param type   the kind of event, e.g. "creation"
   * @param title  a title for the event, null for none
   * @param db     the database
   */
  public static void addURIHistoryXLink(URI uri, Member member, Date date, String type, @Nullable String title, Database db) {
    LOGGER.info("History of URI {}: {} by {} on {}{}", uri.getId(), type, member.getUsername(), date,
        title == null ? "" : " (" + title + ")");
  }

  /**
   * @param db        the database
   * @param uriId     the URI ID
   * @param groupName the group name
   * @return whether the URI is visible in that group
   * @throws DatabaseException if the query failed
   */
  public static boolean belongsToGroup(Database db, Long uriId, String groupName) throws DatabaseException {
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (g.getName().equals(groupName)) return true;
    }
    return false;
  }

  /**
   * Would create a URI; the data are read-only, so it always fails.
   *
   * @throws DatabaseException always: creating URIs is not supported by the data
   */
  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(Database db,
      Transaction tr, String scheme, String host, Integer port, String path, @Nullable String behavior,
      @Nullable String description, @Nullable Member user, String type, boolean folder,
      Collection<GroupURI> groupURIs) throws DatabaseException {
    throw new QueryFailedException("Cannot create " + type + " " + scheme + "://" + host
        + (port == null ? "" : ":" + port) + path + ": the data are read-only");
  }

  /**
   * The owning group of a URI: of the groups it belongs to, the non-project one whose folder
   * (site prefix + group name with '-' as '/') holds the URI most closely; the first group if no folder holds it.
   *
   * @param uri the URI
   * @return the group, null if the URI belongs to no group
   * @throws QueryFailedException if the query failed
   */
  public static @Nullable Group getDefaultGroupForURI(URI uri) throws QueryFailedException {
    try (Database db = openDatabase()) {
      Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      Group best = null;
      int length = -1;
      for (Group g : groups) {
        if (g.isProject()) continue;
        String folder = GlobalSettings.getSitePrefix() + "/" + g.getName().replace('-', '/');
        String path = uri.getDecodedPath();
        if ((path.equals(folder) || path.startsWith(folder + "/")) && folder.length() > length) {
          best = g;
          length = folder.length();
        }
      }
      return best != null ? best : groups.stream().findFirst().orElse(null);
    }
  }

  /**
   * @param db  the database
   * @param uri the document
   * @return the versions (releases) of the document that are not archived, oldest first
   */
  public static Collection<XLink> getReleasesForURI(Database db, URI uri) {
    List<XLink> releases = new ArrayList<>();
    for (XLink x : Store.get().xlinks()) {
      if ("version".equals(x.getType()) && !x.isArchived() && uri.getId().equals(x.getURIId())) releases.add(x);
    }
    releases.sort((a, b) -> a.getCreated().compareTo(b.getCreated()));
    return releases;
  }

  /**
   * @param xlink the XLink
   * @return the URI the XLink is attached to
   * @throws DatabaseException if the XLink is attached to no URI or the query failed
   */
  public static URI getURIByXLink(XLink xlink) throws DatabaseException {
    Long id = xlink.getURIId();
    URI uri = null;
    if (id != null) {
      try (Database db = openDatabase()) {
        uri = DatabaseQuery.getURIById(db, id);
      }
    }
    if (uri == null) throw new QueryFailedException("XLink " + xlink.getId() + " is attached to no URI");
    return uri;
  }

  /** @return the URL of the URI, for messages */
  public static String getURIString(URI uri) {
    return uri.getURL();
  }

  /**
   * @param db    the database
   * @param uri   the URI
   * @param group only the workflows in that group, null for all groups
   * @return the workflow XLinks of the URI (a new list)
   * @throws QueryFailedException if the query failed
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable Group group) throws QueryFailedException {
    List<XLink> workflows = new ArrayList<>();
    for (XLink x : DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri)) {
      if (group == null || group.getId().equals(x.getGroupId())) workflows.add(x);
    }
    return workflows;
  }

  /**
   * @param guri a group URI
   * @return whether it points outside the server (its path is not under the site prefix)
   */
  public static boolean isExternal(GroupURI guri) {
    return !guri.getPath().startsWith(GlobalSettings.getSitePrefix() + "/");
  }

  /** @return whether the URI is a folder */
  public static boolean isFolder(URI uri) {
    return "folder".equals(uri.getType());
  }

  /** @return whether the URI is a PSML document */
  public static boolean isPSML(URI uri) {
    return !uri.isExternal() && !isFolder(uri) && (PSML.equals(uri.getType()) || uri.getDecodedPath().endsWith(".psml"));
  }

  /**
   * @param db     the database
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port, null for the default
   * @param path   the URL-encoded path
   * @return the group URIs that match the location: a folder pattern "/f/*" matches "/f" and what it holds,
   *         another pattern matches the same path
   * @throws DatabaseException if the query failed
   */
  public static Collection<GroupURI> matchGroupURIs(Database db, String scheme, String host, @Nullable Integer port,
      String path) throws DatabaseException {
    List<GroupURI> matches = new ArrayList<>();
    for (Group g : DatabaseQuery.getGroupsByPrefix(db, "")) {
      for (GroupURI gu : g.getGroupURIsCol()) {
        if (!gu.getScheme().equals(scheme) || !gu.getHost().getName().equals(host)
            || !Objects.equals(gu.getPort(), port)) continue;
        String p = gu.getPath();
        boolean match = p.endsWith("/*")
            ? path.startsWith(p.substring(0, p.length() - 1)) || path.equals(p.substring(0, p.length() - 2))
            : path.equals(p);
        if (match) matches.add(gu);
      }
    }
    return matches;
  }

  /** Opens a database session for the rules that are not given one. */
  static Database openDatabase() throws QueryFailedException {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      throw new QueryFailedException("Unable to open the database: " + ex.getMessage(), ex);
    }
  }
}
