// Stand-in for org.obvavik.flint.IndexOpenException (the maker's library): index directory already in use.
package org.obvavik.flint;

/** Thrown when an index cannot be opened because its directory is locked by another writer. */
public class IndexOpenException extends IndexException {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message and its cause. */
  public IndexOpenException(String message, Throwable cause) {
    super(message, cause);
  }
}
