// Stand-in for com.obvavik.base.changes.ChangesBatch (the server's framework): a named batch of changes.
package com.obvavik.base.changes;

/**
 * A batch of changes, opened by {@link ChangesListener#startBatch} and closed by
 * {@link ChangesListener#completeBatch}; identity equality.
 */
public final class ChangesBatch {

  private final String name;

  /**
   * @param name the name of the batch
   */
  public ChangesBatch(String name) {
    this.name = name;
  }

  /** @return the name of the batch */
  public String getBatchName() {
    return this.name;
  }

  @Override
  public String toString() {
    return "ChangesBatch(" + this.name + ")";
  }
}
