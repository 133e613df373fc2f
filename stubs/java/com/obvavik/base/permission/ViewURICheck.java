// Stand-in for com.obvavik.base.permission.ViewURICheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

/** Viewing a URI in a group: as {@link ViewGroupCheck} for the group. */
public final class ViewURICheck extends PermissionCheck {

  private final ViewGroupCheck group;

  /**
   * @param group the group
   * @param uri   the URI (the stand-in decides on the group)
   */
  public ViewURICheck(Group group, URI uri) {
    this.group = new ViewGroupCheck(group);
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    return this.group.grants(user, db);
  }
}
