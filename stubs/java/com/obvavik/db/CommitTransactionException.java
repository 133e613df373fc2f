// Stand-in for com.obvavik.db.CommitTransactionException (the server's database).
package com.obvavik.db;

/** Thrown when a transaction could not be committed. */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message. */
  public CommitTransactionException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public CommitTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
