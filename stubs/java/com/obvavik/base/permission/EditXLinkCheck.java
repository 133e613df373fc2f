// Stand-in for com.obvavik.base.permission.EditXLinkCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Editing an XLink: manager or contributor of a group of the URI it is attached to
 * (of the XLink's own group when there is no URI).
 */
public final class EditXLinkCheck extends PermissionCheck {

  private final @Nullable URI uri;

  private final XLink xlink;

  /**
   * @param uri   the URI the XLink is attached to, if any
   * @param xlink the XLink
   */
  public EditXLinkCheck(@Nullable URI uri, XLink xlink) {
    this.uri = uri;
    this.xlink = xlink;
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    List<Group> groups = new ArrayList<>();
    if (this.uri != null) {
      groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, this.uri.getId()));
    } else {
      Group g = DatabaseQuery.getGroupById(db, this.xlink.getGroupId());
      if (g != null) groups.add(g);
    }
    return hasRole(db, user, groups, "manager", "contributor");
  }
}
