// Stand-in for the server's host model (com.obvavik.db, type returned by URI.getHost()/GroupURI.getHost()).
package com.obvavik.db.model;

/** A host name, as used by URIs and group URIs. */
public final class Host {

  private final String name;

  Host(String name) {
    this.name = name;
  }

  /** @return the host name, e.g. "localhost". */
  public String getName() {
    return this.name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Host && ((Host) o).name.equals(this.name);
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }

  @Override
  public String toString() {
    return this.name;
  }
}
