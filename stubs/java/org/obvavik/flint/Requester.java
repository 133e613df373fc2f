// Stand-in for org.obvavik.flint.Requester (the maker's library): who asked for an indexing job.
package org.obvavik.flint;

/** Identifies the requester of indexing jobs. */
public class Requester {

  private final String requesterId;

  /** Creates a requester with the given id. */
  public Requester(String requesterId) {
    this.requesterId = requesterId;
  }

  /** @return the id given to the constructor. */
  public String getRequesterID() {
    return this.requesterId;
  }
}
