// Stand-in for com.obvavik.db.DatabaseException (the server's database): root of the database errors.
package com.obvavik.db;

/** Root of the checked database exceptions. */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message. */
  public DatabaseException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
