// Stand-in for com.obvavik.db.OpenDatabaseException (the server's database).
package com.obvavik.db;

/** Thrown when the database could not be opened. */
public class OpenDatabaseException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with a message. */
  public OpenDatabaseException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
