// Stand-in for com.obvavik.base.permission.PermissionCheck (a permission the signed-in member must have).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A permission check, decided from the signed-in member and the data: nobody signed in is
 * refused; an administrator passes; anyone else passes when {@link #grants} says so.
 * Roles are those of {@code DatabaseQuery.getMemberRole}: manager, contributor, listener.
 */
public abstract class PermissionCheck {

  /**
   * @param user the signed-in member, null when nobody is signed in
   * @param db   the database
   * @return whether the member has the permission
   * @throws DatabaseException if the data cannot be read
   */
  public boolean allows(@Nullable Member user, Database db) throws DatabaseException {
    return user != null && (user.isAdmin() || grants(user, db));
  }

  /**
   * @param user the signed-in member, not an administrator
   * @param db   the database
   * @return whether the member has the permission
   * @throws DatabaseException if the data cannot be read
   */
  protected abstract boolean grants(Member user, Database db) throws DatabaseException;

  /**
   * @return whether the member has one of the roles in one of the groups
   */
  static boolean hasRole(Database db, Member user, List<Group> groups, String... roles)
      throws DatabaseException {
    for (Group g : groups) {
      String role = DatabaseQuery.getMemberRole(db, user, g);
      if (role != null && (roles.length == 0 || Arrays.asList(roles).contains(role))) return true;
    }
    return false;
  }

  /**
   * @return the group and the projects above it: for {@code a-b-c}, the groups {@code a-b} and
   *         {@code a} that are projects
   */
  static List<Group> withProjects(Database db, Group group) throws DatabaseException {
    List<Group> groups = new ArrayList<>();
    groups.add(group);
    String name = group.getName();
    for (int i = name.lastIndexOf('-'); i > 0; i = name.lastIndexOf('-', i - 1)) {
      Group parent = DatabaseQuery.getGroupByName(db, name.substring(0, i));
      if (parent != null && parent.isProject()) groups.add(parent);
    }
    return groups;
  }
}
