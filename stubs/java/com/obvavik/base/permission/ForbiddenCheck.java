// Stand-in for com.obvavik.base.permission.ForbiddenCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/** Refuses everyone, administrators included. */
public final class ForbiddenCheck extends PermissionCheck {

  /** Refuses everyone. */
  public ForbiddenCheck() {
  }

  @Override
  public boolean allows(@Nullable Member user, Database db) {
    return false;
  }

  @Override
  protected boolean grants(Member user, Database db) {
    return false;
  }
}
