// Stand-in for com.obvavik.base.permission.AdminSystemCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

/** System administration: administrators only. */
public final class AdminSystemCheck extends PermissionCheck {

  /** Administrators only. */
  public AdminSystemCheck() {
  }

  /**
   * Administrators only.
   *
   * @param req the servlet request (not needed by the stand-in)
   */
  public AdminSystemCheck(HttpServletRequest req) {
  }

  @Override
  protected boolean grants(Member user, Database db) {
    return false;
  }
}
