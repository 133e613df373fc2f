// Stand-in for com.obvavik.base.web.UserDetailsManager (loads a member's access details).
package com.obvavik.base.web;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads the access details of members from the data. */
public final class UserDetailsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /** A manager reading the database given to {@link #get}. */
  public UserDetailsManager() {
  }

  /**
   * The member's groups with the role as flags, the projects above them with "project", and
   * {@code admin} with "" for an administrator.
   *
   * @param db       the database
   * @param memberId the member id
   * @return the details, null when there is no such member or the data cannot be read
   */
  public @Nullable UserDetails get(Database db, Long memberId) {
    try {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) return null;
      UserDetails.Builder details = new UserDetails.Builder();
      if (member.isAdmin()) details.setFlags("admin", "");
      for (Group group : DatabaseQuery.getGroupsOfMember(db, member)) {
        String role = DatabaseQuery.getMemberRole(db, member, group);
        details.setFlags(group.getName(), role == null ? "" : role);
      }
      UserDetails direct = details.build();
      for (String name : direct.flags().keySet()) {
        for (int i = name.lastIndexOf('-'); i > 0; i = name.lastIndexOf('-', i - 1)) {
          String parent = name.substring(0, i);
          if (direct.getFlags(parent) != null) continue;
          Group project = DatabaseQuery.getGroupByName(db, parent);
          if (project != null && project.isProject()) details.setFlags(parent, "project");
        }
      }
      return details.build();
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load the details of member {}", memberId, ex);
      return null;
    }
  }
}
