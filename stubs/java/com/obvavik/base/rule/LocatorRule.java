// Stand-in for com.obvavik.base.rule.LocatorRule (the server's framework): rules about locators.
package com.obvavik.base.rule;

import com.obvavik.db.model.Locator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import org.jspecify.annotations.Nullable;

/** Static rules about locators (where an object sits). */
public final class LocatorRule {

  private LocatorRule() {}

  /**
   * @param xlink a comment or task
   * @return the locator of the URI the XLink (or its thread root) is attached to, null if none
   */
  public static @Nullable Locator getLocatorByXLink(XLink xlink) {
    Long uriId = xlink.getURIId();
    if (uriId == null) {
      XLink root = XLinks.getThreadRoot(xlink);
      uriId = root == null ? null : root.getURIId();
    }
    return uriId == null ? null : new Locator(uriId);
  }
}
