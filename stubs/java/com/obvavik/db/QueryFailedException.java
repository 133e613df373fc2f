// Stand-in for com.obvavik.db.QueryFailedException (the server's database).
package com.obvavik.db;

/** Thrown when a query failed. */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message. */
  public QueryFailedException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
