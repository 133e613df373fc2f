// Stand-in for com.obvavik.base.permission.EditURICheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Editing the content of a group: manager or contributor of the group; no group: administrators only. */
public final class EditURICheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, null for the whole server
   */
  public EditURICheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    return this.group != null && hasRole(db, user, List.of(this.group), "manager", "contributor");
  }
}
