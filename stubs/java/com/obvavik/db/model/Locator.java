// Stand-in for com.obvavik.db.model.Locator (the server's database): where an XLink points in a document.
package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/** The location of an XLink: the URI it is attached to. */
public final class Locator {

  private final @Nullable Long uriId;

  /** Creates a locator for the given URI ID (used by LocatorRule.getLocatorByXLink). */
  public Locator(@Nullable Long uriId) {
    this.uriId = uriId;
  }

  /** @return the ID of the URI located, if any. */
  public @Nullable Long getURIId() {
    return this.uriId;
  }
}
