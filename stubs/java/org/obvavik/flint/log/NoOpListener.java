// Stand-in for org.obvavik.flint.log.NoOpListener (the maker's library): listener that ignores all events.
package org.obvavik.flint.log;

import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;

/** An index listener that ignores every event. */
public final class NoOpListener implements IndexListener {

  private static final NoOpListener INSTANCE = new NoOpListener();

  private NoOpListener() {
  }

  /** @return the single instance. */
  public static NoOpListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void startJob(IndexJob job) {
  }

  @Override
  public void endJob(IndexJob job) {
  }

  @Override
  public void warn(IndexJob job, String message) {
  }

  @Override
  public void error(IndexJob job, String message, Throwable throwable) {
  }

  @Override
  public void startBatch(IndexBatch batch) {
  }

  @Override
  public void endBatch(IndexBatch batch) {
  }
}
