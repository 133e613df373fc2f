// Stand-in for the server's database storage: the in-memory store read once from <obvavik.data>/store.xml (JDK DOM).
package com.obvavik.db.model;

import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The data of the server, shared by every Database session; model objects are shared instances. */
public final class Store {

  private static final Logger LOGGER = LoggerFactory.getLogger(Store.class);

  /** A member's role in a group. */
  public record Membership(Long memberId, Long groupId, String role) {
  }

  /** A cross-reference from one URI to another. */
  public record XRef(Long fromURIId, Long toURIId) {
  }

  private static volatile @Nullable Store current;

  private final File dataDir;
  private final Map<String, Host> hosts = new ConcurrentHashMap<>();
  private final Map<Long, Member> members = new LinkedHashMap<>();
  private final Map<Long, Group> groups = new LinkedHashMap<>();
  private final Map<Long, URI> uris = new LinkedHashMap<>();
  private final Map<Long, XLink> xlinks = new LinkedHashMap<>();
  private final Map<Long, Publication> publications = new LinkedHashMap<>();
  private final List<Membership> memberships = new ArrayList<>();
  private final List<XRef> xrefs = new ArrayList<>();

  private Store(File dataDir) throws Exception {
    this.dataDir = dataDir;
    File xml = new File(dataDir, "store.xml");
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
    for (Element e : children(root, "member")) { Member m = new Member(e); put(this.members, m, m.getId()); }
    for (Element e : children(root, "group")) { Group g = new Group(e, this); put(this.groups, g, g.getId()); }
    for (Element e : children(root, "uri")) { URI u = new URI(e, this); put(this.uris, u, u.getId()); }
    for (Element e : children(root, "xlink")) { XLink x = new XLink(e); put(this.xlinks, x, x.getId()); }
    for (Element e : children(root, "publication")) { Publication p = new Publication(e); put(this.publications, p, p.getId()); }
    for (Element e : children(root, "membership")) {
      this.memberships.add(new Membership(id(e, "member"), id(e, "group"), e.getAttribute("role")));
    }
    for (Element e : children(root, "xref")) this.xrefs.add(new XRef(id(e, "from"), id(e, "to")));
    LOGGER.info("Loaded {}: {} members, {} groups, {} URIs, {} XLinks, {} publications", xml,
        this.members.size(), this.groups.size(), this.uris.size(), this.xlinks.size(), this.publications.size());
  }

  private static <T> void put(Map<Long, T> map, T o, Long id) {
    if (map.put(id, o) != null) throw new IllegalStateException("Duplicate ID " + id + " for " + o);
  }

  /** @return the shared store, loaded on first use from the directory in system property "obvavik.data". */
  public static Store get() {
    Store s = current;
    if (s == null) {
      synchronized (Store.class) {
        s = current;
        if (s == null) {
          File dir = new File(System.getProperty("obvavik.data", "stubs/data")).getAbsoluteFile();
          try {
            s = new Store(dir);
          } catch (Exception ex) {
            throw new IllegalStateException("Unable to load the store from " + dir + ": " + ex.getMessage(), ex);
          }
          current = s;
        }
      }
    }
    return s;
  }

  /** @return all members. */
  public Collection<Member> members() {
    return Collections.unmodifiableCollection(this.members.values());
  }

  /** @return all groups and projects. */
  public Collection<Group> groups() {
    return Collections.unmodifiableCollection(this.groups.values());
  }

  /** @return all URIs. */
  public Collection<URI> uris() {
    return Collections.unmodifiableCollection(this.uris.values());
  }

  /** @return all XLinks. */
  public Collection<XLink> xlinks() {
    return Collections.unmodifiableCollection(this.xlinks.values());
  }

  /** @return all publications. */
  public Collection<Publication> publications() {
    return Collections.unmodifiableCollection(this.publications.values());
  }

  /** @return all memberships. */
  public List<Membership> memberships() {
    return Collections.unmodifiableList(this.memberships);
  }

  /** @return all cross-references between URIs. */
  public List<XRef> xrefs() {
    return Collections.unmodifiableList(this.xrefs);
  }

  /** @return the member with this ID, if any. */
  public @Nullable Member member(@Nullable Long id) {
    return id == null ? null : this.members.get(id);
  }

  /** @return the group with this ID, if any. */
  public @Nullable Group group(@Nullable Long id) {
    return id == null ? null : this.groups.get(id);
  }

  /** @return the URI with this ID, if any. */
  public @Nullable URI uri(@Nullable Long id) {
    return id == null ? null : this.uris.get(id);
  }

  /** @return the XLink with this ID, if any. */
  public @Nullable XLink xlink(@Nullable Long id) {
    return id == null ? null : this.xlinks.get(id);
  }

  /** @return whether the group is a member's personal group: its name is "member-&lt;username&gt;". */
  public static boolean isPersonal(Group g) {
    return g.getName().startsWith("member-");
  }

  /**
   * Groups the URI belongs to: those with a matching group URI (a folder pattern "/path/*" holding it, or
   * the exact path), plus those named in the data for it (external URLs).
   */
  public List<Group> groupsOf(URI uri) {
    List<Group> found = new ArrayList<>();
    for (Group g : this.groups.values()) {
      if (uri.getExplicitGroupNames().contains(g.getName())) {
        found.add(g);
        continue;
      }
      for (GroupURI gu : g.getGroupURIsCol()) {
        if (!gu.getScheme().equals(uri.getScheme()) || !gu.getHost().equals(uri.getHost())
            || !Objects.equals(gu.getPort(), uri.getPort())) continue;
        String pattern = URLCoder.decode(gu.getPath());
        boolean match = pattern.endsWith("/*")
            ? (uri.getDecodedPath() + "/").startsWith(pattern.substring(0, pattern.length() - 1))
            : uri.getDecodedPath().equals(pattern);
        if (match) {
          found.add(g);
          break;
        }
      }
    }
    return found;
  }

  /** @return the embedded URI IDs of a publication. */
  public List<Long> embeddedURIIds(Publication p) {
    return p.getEmbeddedURIIds();
  }

  Host host(String name) {
    return this.hosts.computeIfAbsent(name, Host::new);
  }

  /** The stored file of a document: files/ + decoded path without the site prefix. */
  File fileFor(String decodedPath) {
    String prefix = GlobalSettings.getSitePrefix();
    String rel = decodedPath.startsWith(prefix + "/") ? decodedPath.substring(prefix.length()) : decodedPath;
    return new File(new File(this.dataDir, "files"), rel.substring(1));
  }

  // Helpers to read the XML ------------------------------------------------------------------

  static List<Element> children(Element parent, String name) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getNodeName())) list.add((Element) n);
    }
    return list;
  }

  static @Nullable String optional(Element e, String att) {
    String v = e.getAttribute(att);
    return v.isEmpty() ? null : v;
  }

  static Long id(Element e, String att) {
    String v = e.getAttribute(att);
    if (v.isEmpty()) throw new IllegalArgumentException("Missing @" + att + " on " + e.getNodeName());
    return Long.valueOf(v);
  }

  static @Nullable Long optionalLong(Element e, String att) {
    String v = optional(e, att);
    return v == null ? null : Long.valueOf(v);
  }

  static @Nullable Integer integer(Element e, String att) {
    String v = optional(e, att);
    return v == null ? null : Integer.valueOf(v);
  }

  static Date date(Element e, String att) {
    Date d = optionalDate(e, att);
    if (d == null) throw new IllegalArgumentException("Missing @" + att + " on " + e.getNodeName());
    return d;
  }

  static @Nullable Date optionalDate(Element e, String att) {
    String v = optional(e, att);
    return v == null ? null : Date.from(OffsetDateTime.parse(v).toInstant());
  }

  static Set<String> names(String list) {
    Set<String> names = new LinkedHashSet<>();
    for (String n : list.split("[,\\s]+")) if (!n.isEmpty()) names.add(n);
    return names;
  }

  static List<Long> ids(String list) {
    List<Long> ids = new ArrayList<>();
    for (String n : names(list)) ids.add(Long.valueOf(n));
    return Collections.unmodifiableList(ids);
  }

  /** URL-encodes each segment of a decoded path (spaces as %20). */
  static String encodePath(String decoded) {
    StringBuilder b = new StringBuilder();
    String[] segments = decoded.split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      if (i > 0) b.append('/');
      String s = segments[i];
      b.append("*".equals(s) ? s : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return b.toString();
  }
}
