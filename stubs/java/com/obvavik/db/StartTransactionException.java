// Stand-in for com.obvavik.db.StartTransactionException (the server's database).
package com.obvavik.db;

/** Thrown when a transaction could not start. */
public class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message. */
  public StartTransactionException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public StartTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
