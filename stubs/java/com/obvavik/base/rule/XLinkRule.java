// Stand-in for com.obvavik.base.rule.XLinkRule (the server's framework): rules about XLinks (comments, tasks, workflows, versions).
package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Static rules about XLinks. */
public final class XLinkRule {

  private XLinkRule() {}

  /**
   * @param xlink the XLink
   * @param group the group
   * @return whether the XLink is visible in the group
   * @throws QueryFailedException if the query failed
   */
  public static boolean belongsToGroup(XLink xlink, @Nullable Group group) throws QueryFailedException {
    return group != null && getGroups(xlink).contains(group);
  }

  /**
   * @param xlink the XLink
   * @return its group, or when it has none the groups of the URI it is attached to
   * @throws QueryFailedException if the query failed
   */
  public static Collection<Group> getGroups(XLink xlink) throws QueryFailedException {
    List<Group> groups = new ArrayList<>();
    try (Database db = URIRule.openDatabase()) {
      if (xlink.getGroupId() != null) {
        Group g = DatabaseQuery.getGroupById(db, xlink.getGroupId());
        if (g != null) groups.add(g);
      } else if (xlink.getURIId() != null) {
        groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, xlink.getURIId()));
      }
    }
    return groups;
  }

  /**
   * The version of a document to use: the version with ID {@code versionId} when it is one of the document's,
   * else the latest version named {@code version}. Publication versions carry the names of their documents'
   * versions, so {@code pub} does not narrow the search.
   *
   * @param db        the database
   * @param uri       the document
   * @param versionId a version ID, -1 for none
   * @param version   a version name, null for none
   * @param pub       the publication the version is looked up in, null for none
   * @return the ID of the version (release) XLink, null for the current content
   * @throws QueryFailedException if the query failed
   */
  public static @Nullable Long getValidRelease(Database db, URI uri, long versionId, @Nullable String version,
      @Nullable Publication pub) throws QueryFailedException {
    Collection<XLink> releases = URIRule.getReleasesForURI(db, uri);
    Long found = null;
    for (XLink x : releases) {
      if (versionId >= 0 ? x.getId() == versionId : version != null && version.equals(x.getVersionName())) {
        found = x.getId();
      }
    }
    return found;
  }

  /** @return whether the XLink is a comment, task or workflow (versions are not indexed as XLinks) */
  public static boolean isIndexable(XLink xlink) {
    String type = xlink.getType();
    return "comment".equals(type) || "task".equals(type) || "workflow".equals(type);
  }

  /** @return whether the XLink is a task or workflow, or a reply in the thread of one */
  public static boolean isTask(XLink xlink) {
    XLink root = XLinks.getThreadRoot(xlink);
    return isTaskType(xlink) || (root != null && isTaskType(root));
  }

  private static boolean isTaskType(XLink xlink) {
    return "task".equals(xlink.getType()) || "workflow".equals(xlink.getType());
  }
}
