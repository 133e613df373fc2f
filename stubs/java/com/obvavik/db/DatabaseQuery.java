// Stand-in for com.obvavik.db.DatabaseQuery (the server's database): queries filtering the in-memory store.
package com.obvavik.db;

import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.Store;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import org.jspecify.annotations.Nullable;

/**
 * The database queries. Every result is a fresh mutable collection of the shared model instances.
 * Personal groups are named "member-&lt;username&gt;".
 */
public final class DatabaseQuery {

  private DatabaseQuery() {
  }

  // Groups ------------------------------------------------------------------------------------

  /**
   * Counts {current, old, obsolete} index versions of the indexable groups whose name starts with the prefix
   * ("" for all): not archived, not a project, not personal, not "admin" nor "public".
   * Current = {@link Settings#CURRENT_INDEX_VERSION}, old = another version, obsolete = no version.
   */
  public static Integer[] getIndexVersionNumbers(Database db, String groupPrefix) throws QueryFailedException {
    return countVersions(groups(db, g -> g.getName().startsWith(groupPrefix) && !g.isArchived() && !g.isProject()
        && !Store.isPersonal(g) && !"admin".equals(g.getName()) && !"public".equals(g.getName())));
  }

  /** Counts {current, old, obsolete} index versions of the personal groups that are not archived. */
  public static Integer[] getPersonalGroupsIndexVersionNumbers(Database db) throws QueryFailedException {
    return countVersions(groups(db, g -> Store.isPersonal(g) && !g.isArchived()));
  }

  private static Integer[] countVersions(List<Group> groups) {
    Integer[] counts = {0, 0, 0};
    for (Group g : groups) {
      Integer v = g.getIndexVersion();
      int i = v == null ? 2 : v.equals(Settings.CURRENT_INDEX_VERSION) ? 0 : 1;
      counts[i]++;
    }
    return counts;
  }

  /** @return the group with this ID, null if none or if the ID is null. */
  public static @Nullable Group getGroupById(Database db, @Nullable Long id) throws QueryFailedException {
    return db.store().group(id);
  }

  /** @return the group with exactly this name, if any. */
  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    List<Group> found = groups(db, g -> g.getName().equals(name));
    return found.isEmpty() ? null : found.get(0);
  }

  /** @return the groups whose name starts with the prefix (e.g. "acme-"). */
  public static Collection<Group> getGroupsByNameStartsWith(Database db, String prefix) throws QueryFailedException {
    return groups(db, g -> g.getName().startsWith(prefix));
  }

  /** @return the groups that are not archived and use this owner directory (template). */
  public static Collection<Group> getGroupsByOwnerDirectoryNonArchivedCol(Database db, String ownerDirectory)
      throws QueryFailedException {
    return groups(db, g -> !g.isArchived() && ownerDirectory.equals(g.getOwnerDirectory()));
  }

  /** @return the groups and projects, personal groups excepted, whose name starts with the prefix ("" for all). */
  public static Collection<Group> getGroupsByPrefix(Database db, String prefix) throws QueryFailedException {
    return groups(db, g -> g.getName().startsWith(prefix) && !Store.isPersonal(g));
  }

  /** @return the personal groups. */
  public static Collection<Group> getPersonalGroups(Database db) throws QueryFailedException {
    return groups(db, Store::isPersonal);
  }

  /** @return the groups the URI belongs to (by their group URIs, or as given in the data). */
  public static Collection<Group> getGroupsByURIIdCol(Database db, Long uriId) throws QueryFailedException {
    URI uri = db.store().uri(uriId);
    return uri == null ? new ArrayList<>() : new ArrayList<>(db.store().groupsOf(uri));
  }

  /** @return the groups of the URIs referencing this URI and of the comments attached to it. */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriId) throws QueryFailedException {
    Store store = db.store();
    Set<Group> found = new LinkedHashSet<>();
    for (Store.XRef x : store.xrefs()) {
      URI from = x.toURIId().equals(uriId) ? store.uri(x.fromURIId()) : null;
      if (from != null) found.addAll(store.groupsOf(from));
    }
    for (XLink xl : store.xlinks()) {
      Group g = store.group(xl.getGroupId());
      if (uriId.equals(xl.getURIId()) && isComment(xl) && g != null) found.add(g);
    }
    return found;
  }

  // Members -----------------------------------------------------------------------------------

  /** @return the member with this username, if any. */
  public static @Nullable Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    for (Member m : db.store().members()) {
      if (m.getUsername().equals(username)) return m;
    }
    return null;
  }

  /** @return the member with this ID, if any. */
  public static @Nullable Member getMemberById(Database db, @Nullable Long id) throws QueryFailedException {
    return db.store().member(id);
  }

  /** @return the role of the member in the group ("manager", "contributor", "listener"), null if not a member. */
  public static @Nullable String getMemberRole(Database db, Member m, Group g) throws QueryFailedException {
    for (Store.Membership ms : db.store().memberships()) {
      if (ms.memberId().equals(m.getId()) && ms.groupId().equals(g.getId())) return ms.role();
    }
    return null;
  }

  /** @return the groups the member belongs to. */
  public static List<Group> getGroupsOfMember(Database db, Member m) throws QueryFailedException {
    Store store = db.store();
    List<Group> found = new ArrayList<>();
    for (Store.Membership ms : store.memberships()) {
      Group g = ms.memberId().equals(m.getId()) ? store.group(ms.groupId()) : null;
      if (g != null) found.add(g);
    }
    return found;
  }

  // URIs --------------------------------------------------------------------------------------

  /** @return the URI with this ID, if any. */
  public static @Nullable URI getURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return db.store().uri(id);
  }

  /** @return the URI at this URL (the path is URL-encoded; compared decoded), if any. */
  public static @Nullable URI getURIBySchemeHostPortPath(Database db, String scheme, String host,
      @Nullable Integer port, String path) throws QueryFailedException {
    String decoded = URLCoder.decode(path);
    List<URI> found = uris(db, u -> at(u, scheme, host, port) && u.getDecodedPath().equals(decoded));
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return the URIs in the directory (URL-encoded path, no trailing slash): directly inside it, or at any
   *   depth when recursive; filtered by media type and document type when given.
   */
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme,
      String host, @Nullable Integer port, String directory, @Nullable String mediaType,
      @Nullable String documentType, boolean recursive) throws QueryFailedException {
    String dir = URLCoder.decode(directory);
    String prefix = dir.endsWith("/") ? dir : dir + "/";
    return uris(db, u -> at(u, scheme, host, port) && u.getDecodedPath().startsWith(prefix)
        && u.getDecodedPath().length() > prefix.length()
        && (recursive || u.getDecodedPath().indexOf('/', prefix.length()) < 0)
        && types(u, mediaType, documentType));
  }

  /** @return the URIs whose path starts with the subpath (URL-encoded), filtered by media and document type. */
  public static Collection<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(Database db, String scheme,
      String host, @Nullable Integer port, String subpath, @Nullable String mediaType,
      @Nullable String documentType) throws QueryFailedException {
    String sub = URLCoder.decode(subpath);
    return uris(db, u -> at(u, scheme, host, port) && u.getDecodedPath().startsWith(sub)
        && !u.getDecodedPath().equals(sub) && types(u, mediaType, documentType));
  }

  /** @return the external URIs of this type (media type), all of them for null. */
  public static Collection<URI> getExternalURIsByType(Database db, @Nullable String type) throws QueryFailedException {
    return uris(db, u -> u.isExternal() && (type == null || type.equals(u.getType())));
  }

  private static boolean at(URI u, String scheme, String host, @Nullable Integer port) {
    return u.getScheme().equals(scheme) && u.getHost().getName().equals(host) && Objects.equals(u.getPort(), port);
  }

  private static boolean types(URI u, @Nullable String mediaType, @Nullable String documentType) {
    return (mediaType == null || mediaType.equals(u.getType()))
        && (documentType == null || documentType.equals(u.getDocumentType()));
  }

  // XLinks ------------------------------------------------------------------------------------

  /** @return the accepted comments and tasks (with their replies) of the group (not those awaiting moderation). */
  public static Collection<XLink> getCommentsByGroupId(Database db, Long groupId) throws QueryFailedException {
    return xlinks(db, x -> isComment(x) && x.isAccepted() && groupId.equals(x.getGroupId()));
  }

  /** @return the workflows of the group. */
  public static Collection<XLink> getWorkflowsByGroupId(Database db, Long groupId) throws QueryFailedException {
    return xlinks(db, x -> "workflow".equals(x.getType()) && groupId.equals(x.getGroupId()));
  }

  /**
   * @return the comments and tasks attached to the URI in the named groups, oldest first; page from 1,
   *   all of them when pageSize is negative.
   */
  public static List<XLink> getCommentsByURIGroups(Database db, int page, int pageSize,
      Collection<String> groupNames, Long uriId) throws QueryFailedException {
    Store store = db.store();
    List<XLink> found = xlinks(db, x -> {
      Group g = store.group(x.getGroupId());
      return isComment(x) && uriId.equals(x.getURIId()) && g != null && groupNames.contains(g.getName());
    });
    if (pageSize < 0) return found;
    int from = Math.min(found.size(), Math.max(0, page - 1) * pageSize);
    return new ArrayList<>(found.subList(from, Math.min(found.size(), from + pageSize)));
  }

  /** @return the workflows (thread roots) attached to the URI, in any group. */
  public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, URI uri) throws QueryFailedException {
    return xlinks(db, x -> "workflow".equals(x.getType()) && x.getParentId() == null && uri.getId().equals(x.getURIId()));
  }

  /** @return the XLink with this ID, if any. */
  public static @Nullable XLink getXLinkById(Database db, @Nullable Long id) throws QueryFailedException {
    return db.store().xlink(id);
  }

  /** @return the number of cross-references to the URI, from any group. */
  public static Integer getXLinksCountByReverseXRefsURIAllGroups(Database db, Long uriId) throws QueryFailedException {
    int count = 0;
    for (Store.XRef x : db.store().xrefs()) {
      if (x.toURIId().equals(uriId)) count++;
    }
    return count;
  }

  private static boolean isComment(XLink x) {
    return "comment".equals(x.getType()) || "task".equals(x.getType());
  }

  // Publications ------------------------------------------------------------------------------

  /** @return the publication with this publication ID whose root document is on the host, if any. */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host)
      throws QueryFailedException {
    Store store = db.store();
    for (Publication p : store.publications()) {
      URI root = store.uri(p.getRootURIId());
      if (p.getPublicationId().equals(publicationId) && root != null && root.getHost().equals(host)) return p;
    }
    return null;
  }

  /** @return the publication whose root document the version (release XLink) belongs to, if any. */
  public static @Nullable Publication getPublicationByVersion(Database db, Long releaseId) throws QueryFailedException {
    XLink version = db.store().xlink(releaseId);
    if (version == null || !"version".equals(version.getType()) || version.getURIId() == null) return null;
    return publication(db, version.getURIId());
  }

  /** @return the publications embedding the URI (root excluded). */
  public static Collection<Publication> getPublicationsByURIEmbeded(Database db, Long uriId) throws QueryFailedException {
    Store store = db.store();
    List<Publication> found = new ArrayList<>();
    for (Publication p : store.publications()) {
      if (store.embeddedURIIds(p).contains(uriId)) found.add(p);
    }
    return found;
  }

  /** @return the publication with this root URI, if any. */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri) throws QueryFailedException {
    return publication(db, uri.getId());
  }

  /** @return the publications whose root is, or which embed, the located URI. */
  public static List<Publication> getPublicationsByLocator(Database db, Locator loc) throws QueryFailedException {
    Store store = db.store();
    Long uriId = loc.getURIId();
    List<Publication> found = new ArrayList<>();
    for (Publication p : store.publications()) {
      if (uriId != null && (uriId.equals(p.getRootURIId()) || store.embeddedURIIds(p).contains(uriId))) found.add(p);
    }
    return found;
  }

  private static @Nullable Publication publication(Database db, Long rootURIId) throws QueryFailedException {
    for (Publication p : db.store().publications()) {
      if (p.getRootURIId().equals(rootURIId)) return p;
    }
    return null;
  }

  // Filters -----------------------------------------------------------------------------------

  private static List<Group> groups(Database db, Predicate<Group> filter) throws QueryFailedException {
    List<Group> found = new ArrayList<>();
    for (Group g : db.store().groups()) if (filter.test(g)) found.add(g);
    return found;
  }

  private static List<URI> uris(Database db, Predicate<URI> filter) throws QueryFailedException {
    List<URI> found = new ArrayList<>();
    for (URI u : db.store().uris()) if (filter.test(u)) found.add(u);
    return found;
  }

  private static List<XLink> xlinks(Database db, Predicate<XLink> filter) throws QueryFailedException {
    List<XLink> found = new ArrayList<>();
    for (XLink x : db.store().xlinks()) if (filter.test(x)) found.add(x);
    found.sort(Comparator.comparing(XLink::getCreated).thenComparing(XLink::getId));
    return found;
  }
}
