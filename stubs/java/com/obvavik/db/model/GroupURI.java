// Stand-in for com.obvavik.db.model.GroupURI (the server's database): a group's URI pattern, e.g. /ps/acme/docs/*.
package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;

/** A URI pattern of a group; folder patterns end with "/*". */
public final class GroupURI {

  private final String scheme;
  private final Host host;
  private final @Nullable Integer port;
  private final String path;

  GroupURI(Element e, Store store) {
    this.scheme = e.getAttribute("scheme");
    this.host = store.host(e.getAttribute("host"));
    this.port = Store.integer(e, "port");
    this.path = Store.encodePath(e.getAttribute("path"));
  }

  /** @return the scheme, e.g. "http". */
  public String getScheme() {
    return this.scheme;
  }

  /** @return the host. */
  public Host getHost() {
    return this.host;
  }

  /** @return the port, null for the scheme's default. */
  public @Nullable Integer getPort() {
    return this.port;
  }

  /** @return the URL-encoded path pattern, e.g. "/ps/acme/docs/*". */
  public String getPath() {
    return this.path;
  }

  @Override
  public String toString() {
    return "GroupURI(" + this.scheme + "://" + this.host + (this.port == null ? "" : ":" + this.port) + this.path + ")";
  }
}
