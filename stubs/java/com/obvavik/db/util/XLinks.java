// Stand-in for com.obvavik.db.util.XLinks (the server's database utilities).
package com.obvavik.db.util;

import com.obvavik.db.model.Store;
import com.obvavik.db.model.XLink;
import org.jspecify.annotations.Nullable;

/** XLink utilities. */
public final class XLinks {

  private XLinks() {
  }

  /** @return whether the XLink is archived. */
  public static boolean isArchived(XLink xl) {
    return xl.isArchived();
  }

  /** @return the root of the XLink's thread (itself for a root), null if a parent is missing from the store. */
  public static @Nullable XLink getThreadRoot(XLink xl) {
    Store store = Store.get();
    XLink current = xl;
    for (int depth = 0; current != null && current.getParentId() != null && depth < 1000; depth++) {
      current = store.xlink(current.getParentId());
    }
    return current;
  }
}
