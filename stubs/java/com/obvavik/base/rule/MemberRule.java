// Stand-in for com.obvavik.base.rule.MemberRule (the server's framework): rules about members.
package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import java.util.Map;

/** Static rules about members. */
public final class MemberRule {

  private MemberRule() {}

  /**
   * @param db     the database
   * @param member the member
   * @return whether the member is an administrator of the server
   */
  public static boolean isAdministrator(Database db, Member member) {
    return member.isAdmin();
  }

  /**
   * @param flags a user's access flags by group name (from UserDetails)
   * @return whether the user belongs to the "admin" group
   */
  public static boolean isAdministrator(Map<String, ?> flags) {
    return flags.containsKey("admin");
  }
}
