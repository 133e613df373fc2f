// Stand-in for com.obvavik.base.permission.EditGroupCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.List;

/** Editing a group: manager or contributor of the group. */
public final class EditGroupCheck extends PermissionCheck {

  private final Group group;

  /**
   * @param group the group
   */
  public EditGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    return hasRole(db, user, List.of(this.group), "manager", "contributor");
  }
}
