// Stand-in for com.obvavik.base.permission.ViewMemberCheck (a permission check).
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/** Acting as a member: the member themself, and the nested check when given. */
public final class ViewMemberCheck extends PermissionCheck {

  private final Member member;

  private final @Nullable PermissionCheck also;

  /**
   * @param member the member
   */
  public ViewMemberCheck(Member member) {
    this(member, null);
  }

  /**
   * @param member       the member
   * @param alsoRequired a check that must pass as well
   */
  public ViewMemberCheck(Member member, @Nullable PermissionCheck alsoRequired) {
    this.member = member;
    this.also = alsoRequired;
  }

  @Override
  protected boolean grants(Member user, Database db) throws DatabaseException {
    return user.getId().equals(this.member.getId()) && (this.also == null || this.also.allows(user, db));
  }
}
