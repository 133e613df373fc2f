// Stand-in for org.obvavik.flint.IndexException (the maker's library): checked indexing failure.
package org.obvavik.flint;

import org.jspecify.annotations.Nullable;

/** Thrown when content cannot be indexed or an index cannot be used. */
public class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message. */
  public IndexException(String message) {
    super(message);
  }

  /** Creates an exception with a message and its cause. */
  public IndexException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
