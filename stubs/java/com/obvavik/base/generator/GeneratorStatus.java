// Stand-in for com.obvavik.base.generator.GeneratorStatus (response status).
package com.obvavik.base.generator;

/** The statuses a generator can set, with their HTTP codes. */
public enum GeneratorStatus {

  /** 202: work started in the background. */
  ACCEPTED(202),

  /** 400: the request is invalid. */
  BAD_REQUEST(400),

  /** 404: the requested item does not exist. */
  NOT_FOUND(404),

  /** 500: the server failed. */
  SERVER_ERROR(500);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /** @return the HTTP status code */
  public int code() {
    return this.code;
  }
}
