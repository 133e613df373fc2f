// Stand-in for com.obvavik.base.thread.ProcessThread (the server's framework): a background task run by the ProcessManager.
package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.model.Group;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background task: {@link ProcessManager#start} runs {@link #process()} on another thread;
 * the task reports its progress with {@link #updateStatus} and polls {@link #wasCancelled()}.
 */
public abstract class ProcessThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  private static final AtomicLong COUNTER = new AtomicLong();

  private final String id;
  private final String username;
  private final String name;
  private final @Nullable Long groupID;
  private volatile ProcessStage stage = new ProcessStage(ProcessStage.Status.WAITING, "Waiting to start");
  private volatile boolean cancelled = false;

  /**
   * @param username the user who launched the task
   * @param name     a human-readable name
   * @param group    the group the task applies to, null for the whole site
   */
  protected ProcessThread(String username, String name, @Nullable Group group) {
    this.id = Long.toString(COUNTER.incrementAndGet());
    this.username = username;
    this.name = name;
    this.groupID = group == null ? null : group.getId();
  }

  /** The body of the task, run in the background. */
  public abstract void process();

  /**
   * Writes the task-specific status; does nothing by default.
   *
   * @param out the printer
   */
  public void writeThreadElements(OutputPrinter out) {
  }

  /**
   * Prints the task as a "thread" object: id, name, status, message, then {@link #writeThreadElements}.
   *
   * @param out the printer
   */
  public void print(OutputPrinter out) {
    ProcessStage current = this.stage;
    out.startObject("thread");
    out.field("id", this.id);
    out.field("name", this.name);
    out.field("status", current.getStatus().name().toLowerCase(Locale.ROOT));
    out.field("message", current.getMessage());
    writeThreadElements(out);
    out.endObject();
  }

  /** @return the unique ID of this task */
  public final String getId() {
    return this.id;
  }

  /** @return the human-readable name */
  public final String getName() {
    return this.name;
  }

  /** @return the username given to the constructor */
  public final String getUsername() {
    return this.username;
  }

  /** @return the ID of the group given to the constructor, null for the whole site */
  public final @Nullable Long getGroupID() {
    return this.groupID;
  }

  /** @return the stage reported last */
  public final ProcessStage getStage() {
    return this.stage;
  }

  /** Asks the task to stop; it stops when it next polls {@link #wasCancelled()}. */
  public final void cancel() {
    this.cancelled = true;
    finish(ProcessStage.Status.CANCELLED, "Cancelled");
  }

  /**
   * Reports progress; ignored once the task is over.
   *
   * @param status  the status
   * @param message the message
   */
  protected void updateStatus(ProcessStage.Status status, String message) {
    if (status == ProcessStage.Status.WARNING) LOGGER.warn("[{}] {}: {}", this.id, this.name, message);
    synchronized (this) {
      if (!this.stage.getStatus().isFinal()) this.stage = new ProcessStage(status, message);
    }
  }

  /** @return whether the task was cancelled */
  protected boolean wasCancelled() {
    return this.cancelled;
  }

  /**
   * Marks the task as failed, unless it is already over.
   *
   * @param message why it failed
   */
  protected void fail(String message) {
    LOGGER.error("[{}] {} failed: {}", this.id, this.name, message);
    finish(ProcessStage.Status.FAILED, message);
  }

  /**
   * Marks the task as completed, unless it is already over (repeated calls keep the first outcome).
   *
   * @param message the final message
   */
  protected void complete(String message) {
    finish(ProcessStage.Status.COMPLETED, message);
  }

  private synchronized void finish(ProcessStage.Status status, String message) {
    if (!this.stage.getStatus().isFinal()) this.stage = new ProcessStage(status, message);
  }
}
