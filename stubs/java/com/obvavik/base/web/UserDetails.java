// Stand-in for com.obvavik.base.web.UserDetails (a user's access flags per group).
package com.obvavik.base.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The groups a user has access to, each with its flags (the role in the group, "project" for a
 * project reached through one of its groups, "" for the {@code admin} entry of an administrator).
 */
public final class UserDetails {

  private final Map<String, String> flags;

  private UserDetails(Map<String, String> flags) {
    this.flags = Collections.unmodifiableMap(new LinkedHashMap<>(flags));
  }

  /** @return the flags by group name */
  public Map<String, String> flags() {
    return this.flags;
  }

  /**
   * @param groupName the group name
   * @return the flags for that group, null when the user has no access to it
   */
  public @Nullable String getFlags(String groupName) {
    return this.flags.get(groupName);
  }

  /** Builds user details. */
  public static final class Builder {

    private final Map<String, String> flags = new LinkedHashMap<>();

    /** An empty builder. */
    public Builder() {
    }

    /**
     * @param groupName the group name ("admin" for an administrator)
     * @param flags     the flags
     * @return this builder
     */
    public Builder setFlags(String groupName, String flags) {
      this.flags.put(groupName, flags);
      return this;
    }

    /** @return the user details */
    public UserDetails build() {
      return new UserDetails(this.flags);
    }
  }
}
