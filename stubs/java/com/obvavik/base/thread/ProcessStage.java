// Stand-in for com.obvavik.base.thread.ProcessStage (the server's framework): the reported stage of a background process.
package com.obvavik.base.thread;

/** The stage a background process reported last: a status and a message. */
public final class ProcessStage {

  /** Status of a process. */
  public enum Status {
    /** Started but not running yet. */
    WAITING,
    /** Running. */
    INPROGRESS,
    /** Running, a non-fatal problem occurred. */
    WARNING,
    /** Finished. */
    COMPLETED,
    /** Stopped by an error. */
    FAILED,
    /** Stopped on request. */
    CANCELLED;

    /** @return whether the process is over */
    public boolean isFinal() {
      return this == COMPLETED || this == FAILED || this == CANCELLED;
    }
  }

  private final Status status;
  private final String message;

  /**
   * @param status  the status
   * @param message the message
   */
  public ProcessStage(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  /** @return the status */
  public Status getStatus() {
    return this.status;
  }

  /** @return the message */
  public String getMessage() {
    return this.message;
  }
}
