// Stand-in for org.obvavik.flint.indexing.IndexListener (the maker's library): indexing events.
package org.obvavik.flint.indexing;

/** Receives the events of the index manager. */
public interface IndexListener {

  /** A job starts. */
  void startJob(IndexJob job);

  /** A job ended; {@link IndexJob#wasSuccessful()} tells how. */
  void endJob(IndexJob job);

  /** Something worth noting happened during a job. */
  void warn(IndexJob job, String message);

  /** A job failed. */
  void error(IndexJob job, String message, Throwable throwable);

  /** The first job of a batch starts. */
  void startBatch(IndexBatch batch);

  /** A batch is complete: computed and all its jobs done. Called once. */
  void endBatch(IndexBatch batch);
}
