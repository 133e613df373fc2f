// Stand-in for org.obvavik.flint.indexing.IndexJob (the maker's library): a queued indexing job.
package org.obvavik.flint.indexing;

import java.util.Collections;
import java.util.Map;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.Requester;
import org.obvavik.flint.content.ContentType;

/** A job in the queue of the index manager: index (or delete) one content, or clear a whole index. */
public final class IndexJob {

  /** Priority: HIGH jobs run before LOW ones. */
  public enum Priority { HIGH, LOW }

  /** Content type of the jobs that clear a whole index. */
  private static final ContentType CLEAR = new ContentType() {
    @Override
    public String toString() {
      return "CLEAR";
    }
  };

  private final String contentId;
  private final ContentType contentType;
  private final Index index;
  private final Requester requester;
  private final Priority priority;
  private final @Nullable IndexBatch batch;
  private final boolean slowLane;
  private final Map<String, String> parameters;
  private volatile boolean successful;

  /**
   * Creates a job (the index manager does).
   *
   * @param params XSLT parameters for the iXML transform, may be null
   */
  public IndexJob(String contentId, ContentType type, Index index, Requester requester, Priority priority,
      @Nullable IndexBatch batch, boolean slowLane, @Nullable Map<String, String> params) {
    this.contentId = contentId;
    this.contentType = type;
    this.index = index;
    this.requester = requester;
    this.priority = batch != null && batch.getPriority() == Priority.HIGH ? Priority.HIGH : priority;
    this.batch = batch;
    this.slowLane = slowLane;
    this.parameters = params == null ? Collections.emptyMap() : params;
  }

  /** @return a job that removes every document of the index. */
  public static IndexJob newClearJob(Index index, Requester requester, Priority priority, @Nullable IndexBatch batch) {
    return new IndexJob("clear", CLEAR, index, requester, priority, batch, false, null);
  }

  /** @return the index the job writes to. */
  public Index getIndex() {
    return this.index;
  }

  /** @return the id of the content ("clear" for a clear job). */
  public String getContentID() {
    return this.contentId;
  }

  /** @return the type of the content ("CLEAR" for a clear job). */
  public ContentType getContentType() {
    return this.contentType;
  }

  /** @return the requester given when the job was queued. */
  public Requester getRequester() {
    return this.requester;
  }

  /** @return the batch of the job, null if none. */
  public @Nullable IndexBatch getBatch() {
    return this.batch;
  }

  /** @return whether the job belongs to a batch. */
  public boolean isBatch() {
    return this.batch != null;
  }

  /** @return whether the job clears the whole index. */
  public boolean isClearJob() {
    return this.contentType == CLEAR;
  }

  /** @return whether the job completed without error (set when it ends). */
  public boolean wasSuccessful() {
    return this.successful;
  }

  /** Records the outcome of the job (the index manager does). */
  public void setSuccessful(boolean successful) {
    this.successful = successful;
  }

  /** @return the priority (HIGH if the batch is HIGH). */
  public Priority getPriority() {
    return this.priority;
  }

  /** @return whether the job runs on the slow-lane thread. */
  public boolean isSlowLane() {
    return this.slowLane;
  }

  /** @return the job's XSLT parameters, never null. */
  public Map<String, String> getParameters() {
    return this.parameters;
  }

  @Override
  public String toString() {
    return "IndexJob[" + this.contentType + " " + this.contentId + " in " + this.index.getIndexID() + "]";
  }
}
