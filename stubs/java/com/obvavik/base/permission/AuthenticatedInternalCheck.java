// Stand-in for com.obvavik.base.permission.AuthenticatedInternalCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

/** Any signed-in member. */
public final class AuthenticatedInternalCheck extends PermissionCheck {

  /** Any signed-in member. */
  public AuthenticatedInternalCheck() {
  }

  @Override
  protected boolean grants(Member user, Database db) {
    return true;
  }
}
