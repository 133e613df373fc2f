// Stand-in for com.obvavik.base.permission.CreateProjectCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

/** Creating projects (and searching all groups): administrators only. */
public final class CreateProjectCheck extends PermissionCheck {

  /** Administrators only. */
  public CreateProjectCheck() {
  }

  @Override
  protected boolean grants(Member user, Database db) {
    return false;
  }
}
