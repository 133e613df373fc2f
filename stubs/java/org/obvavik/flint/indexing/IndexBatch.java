// Stand-in for org.obvavik.flint.indexing.IndexBatch (the maker's library): progress of a group of jobs.
package org.obvavik.flint.indexing;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import org.jspecify.annotations.Nullable;

/**
 * A group of jobs. The caller sets the total and marks it computed; the index manager counts the jobs
 * queued, started and done. The batch is complete once computed with every job done and at least
 * as many jobs done as the total.
 */
public final class IndexBatch {

  private static final AtomicLong COUNTER = new AtomicLong();

  private final String id;
  private final @Nullable String index;
  private final IndexJob.@Nullable Priority priority;
  private final Date creation = new Date();
  private @Nullable Date start;
  private long computedAt;
  private long endedAt;
  private int total;
  private int queued;
  private int done;
  private boolean computed;
  private boolean ended;

  /** Creates a batch with a free label, e.g. "{indexid}/{name}/{process}". */
  public IndexBatch(@Nullable String index) {
    this(index, null);
  }

  /** Creates a batch whose jobs all get the given priority. */
  public IndexBatch(@Nullable String index, IndexJob.@Nullable Priority priority) {
    this.index = index;
    this.priority = priority;
    this.id = Long.toString(this.creation.getTime(), 36) + "-" + COUNTER.incrementAndGet();
  }

  /** Marks the batch as including a clear job; returns this. */
  public IndexBatch withClearJob() {
    return this;
  }

  /** Adds one to the total. */
  public synchronized void increaseTotal() {
    this.total++;
  }

  /** Adds to the total (may be negative). */
  public synchronized void increaseTotal(int by) {
    this.total += by;
  }

  /** The total is final. */
  public synchronized void setComputed() {
    this.computed = true;
    this.computedAt = System.currentTimeMillis();
  }

  /** The producer was cancelled after queuing that many items: that is the final total. */
  public synchronized void cancel(int currentCount) {
    this.total = currentCount;
    setComputed();
  }

  /** @return the unique id of the batch. */
  public String getID() {
    return this.id;
  }

  /** @return the label given to the constructor. */
  public @Nullable String getIndex() {
    return this.index;
  }

  /** @return the priority given to the constructor, null if none. */
  public IndexJob.@Nullable Priority getPriority() {
    return this.priority;
  }

  /** @return the number of jobs done so far. */
  public synchronized int getTotalDocuments() {
    return this.done;
  }

  /** @return ms from creation to the end (or now). */
  public synchronized long getTotalDuration() {
    return (this.ended ? this.endedAt : System.currentTimeMillis()) - this.creation.getTime();
  }

  /** @return ms from creation until the total was computed (or now). */
  public synchronized long getComputingDuration() {
    return (this.computed ? this.computedAt : System.currentTimeMillis()) - this.creation.getTime();
  }

  /** @return ms from the start of the first job to the end (or now); 0 if not started. */
  public synchronized long getIndexingDuration() {
    if (this.start == null) return 0;
    return (this.ended ? this.endedAt : System.currentTimeMillis()) - this.start.getTime();
  }

  /** @return when the batch was created. */
  public Date getCreation() {
    return this.creation;
  }

  /** @return when its first job started (the creation date before that). */
  public synchronized Date getStart() {
    return this.start == null ? this.creation : this.start;
  }

  /** A job of this batch was queued (the index manager calls this). */
  public synchronized void jobQueued() {
    this.queued++;
  }

  /** A job of this batch starts (the index manager calls this); true for the first one. */
  public synchronized boolean jobStarted() {
    if (this.start != null) return false;
    this.start = new Date();
    return true;
  }

  /** A job of this batch is done (the index manager calls this); true once, when the batch completes. */
  public synchronized boolean jobDone() {
    this.done++;
    if (this.ended || !this.computed || this.done < this.total || this.done < this.queued) return false;
    this.ended = true;
    this.endedAt = System.currentTimeMillis();
    return true;
  }

  @Override
  public synchronized String toString() {
    return "IndexBatch[" + this.id + " " + this.index + " " + this.done + "/" + this.total + "]";
  }
}
