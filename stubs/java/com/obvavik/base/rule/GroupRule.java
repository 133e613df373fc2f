// Stand-in for com.obvavik.base.rule.GroupRule (the server's framework): rules about groups and projects.
package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Static rules about groups. A group named "a-b" belongs to project "a"; the personal group of a member
 * is named "member-&lt;username&gt;".
 */
public final class GroupRule {

  private GroupRule() {}

  /**
   * @param db   the database
   * @param name the group name
   * @return the group with that name, null if none
   * @throws QueryFailedException if the query failed
   */
  public static @Nullable Group getGroup(Database db, String name) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, name);
  }

  /**
   * @param groups the groups
   * @return their names, in the same order
   */
  public static List<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>(groups.size());
    for (Group g : groups) names.add(g.getName());
    return names;
  }

  /**
   * @param groupName a group name, e.g. "acme-docs"
   * @return the name of the project holding it, e.g. "acme"; null if it has none
   */
  public static @Nullable String getParentProjectName(String groupName) {
    int dash = groupName.lastIndexOf('-');
    return dash > 0 ? groupName.substring(0, dash) : null;
  }

  /**
   * @param db the database
   * @return the built-in "public" group
   * @throws QueryFailedException if the query failed or there is no public group
   */
  public static Group getPublicGroup(Database db) throws QueryFailedException {
    Group group = DatabaseQuery.getGroupByName(db, "public");
    if (group == null) throw new QueryFailedException("No public group in the data");
    return group;
  }

  /** @return whether the group is archived */
  public static boolean isArchived(Group group) {
    return group.isArchived();
  }

  /** @return whether the name is that of a member's personal group ("member-&lt;username&gt;") */
  public static boolean isPersonalGroup(String groupName) {
    return groupName.startsWith("member-");
  }

  /** @return whether the group is a project */
  public static boolean isProject(Group group) {
    return group.isProject();
  }
}
