// Stand-in for com.obvavik.db.util.GroupURIs (the server's database utilities).
package com.obvavik.db.util;

import org.jspecify.annotations.Nullable;

/** Group URI utilities. */
public final class GroupURIs {

  private GroupURIs() {
  }

  /** @return the folder path of a pattern without its trailing "/*" (e.g. "/ps/acme/docs"); null if it has none. */
  public static @Nullable String truncatePath(String groupUriPath) {
    return groupUriPath.endsWith("/*") ? groupUriPath.substring(0, groupUriPath.length() - 2) : null;
  }
}
