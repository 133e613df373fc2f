// Stand-in for com.obvavik.base.permission.ViewGroupCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/** Viewing a group: any role in the group or in a project above it; no group: any signed-in member. */
public final class ViewGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, null for none
   */
  public ViewGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    return this.group == null || hasRole(db, user, withProjects(db, this.group));
  }
}
