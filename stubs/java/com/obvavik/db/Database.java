// Stand-in for com.obvavik.db.Database (the server's database): a session over the shared in-memory store.
package com.obvavik.db;

import com.obvavik.db.model.Store;

/** A database session; every session sees the one shared store loaded from stubs/data/store.xml. */
public final class Database implements AutoCloseable {

  private final Store store;
  private volatile boolean closed = false;

  private Database(Store store) {
    this.store = store;
  }

  /** Opens a session; the store is loaded on first use. */
  public static Database open() throws OpenDatabaseException {
    try {
      return new Database(Store.get());
    } catch (IllegalStateException ex) {
      throw new OpenDatabaseException(ex.getMessage(), ex);
    }
  }

  /** Closes the session. */
  @Override
  public void close() {
    this.closed = true;
  }

  /** Whether the session was closed. */
  boolean isClosed() {
    return this.closed;
  }

  /** The store, for the queries (fails once closed). */
  Store store() throws QueryFailedException {
    if (this.closed) throw new QueryFailedException("Database session closed");
    return this.store;
  }
}
