// Stand-in for com.obvavik.db.model.Member (the server's database): a member, loaded from stubs/data/store.xml.
package com.obvavik.db.model;

import org.w3c.dom.Element;

/** A member of the server. */
public final class Member {

  private final Long id;
  private final String username;
  private final String fullName;
  private final boolean admin;

  Member(Element e) {
    this.id = Store.id(e, "id");
    this.username = e.getAttribute("username");
    this.fullName = e.getAttribute("fullname");
    this.admin = "true".equals(e.getAttribute("admin"));
  }

  /** @return the member ID. */
  public Long getId() {
    return this.id;
  }

  /** @return the username. */
  public String getUsername() {
    return this.username;
  }

  /** @return the full name. */
  public String getFullName() {
    return this.fullName;
  }

  /** @return whether the member is an administrator of the server. */
  public boolean isAdmin() {
    return this.admin;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Member && ((Member) o).id.equals(this.id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String toString() {
    return "Member(" + this.id + ":" + this.username + ")";
  }
}
