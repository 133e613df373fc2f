// Stand-in for com.obvavik.base.document.URIException (the server's framework): a URI cannot be resolved.
package com.obvavik.base.document;

/** Thrown when the content of a URI cannot be resolved (e.g. it was deleted meanwhile). */
public class URIException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the message
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause   the cause
   */
  public URIException(String message, Throwable cause) {
    super(message, cause);
  }
}
