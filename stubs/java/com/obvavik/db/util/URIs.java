// Stand-in for com.obvavik.db.util.URIs (the server's database utilities).
package com.obvavik.db.util;

import com.obvavik.db.model.URI;

/** URI utilities. */
public final class URIs {

  private URIs() {
  }

  /** @return whether the URI is an external URL rather than a hosted document. */
  public static boolean isExternal(URI uri) {
    return uri.isExternal();
  }

  /** @return whether the URI can go in the URLs index: an external http(s) URL that is not archived. */
  public static boolean canBeIndexedAsURL(URI uri) {
    return uri.isExternal() && !uri.isArchived() && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
  }
}
