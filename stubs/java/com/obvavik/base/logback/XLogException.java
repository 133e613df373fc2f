// Stand-in for com.obvavik.base.logback.XLogException (the server's framework): a log file could not be read.
package com.obvavik.base.logback;

import java.io.IOException;

/** Thrown when a log file holds an entry that cannot be read. */
public class XLogException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the message
   * @param cause   the cause
   */
  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }
}
