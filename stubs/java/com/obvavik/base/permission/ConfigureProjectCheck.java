// Stand-in for com.obvavik.base.permission.ConfigureProjectCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

/** Configuring the project of a group: manager of the group or of a project above it. */
public final class ConfigureProjectCheck extends PermissionCheck {

  private final Group group;

  /**
   * @param group the group (or project)
   */
  public ConfigureProjectCheck(Group group) {
    this.group = group;
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    return hasRole(db, user, withProjects(db, this.group), "manager");
  }
}
