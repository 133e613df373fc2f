// Stand-in for com.obvavik.db.Transaction (the server's database): transaction life cycle over the in-memory store.
package com.obvavik.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction on a session. The store writes through at once (setters persist), so the stand-in only keeps
 * the life cycle: abort after commit, double abort and commit after abort are harmless.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final Database db;
  private boolean active = false;

  /** Creates a transaction on the session. */
  public Transaction(Database db) {
    this.db = db;
  }

  /** Starts the transaction. */
  public void begin() throws StartTransactionException {
    if (this.db.isClosed()) throw new StartTransactionException("Database session closed");
    this.active = true;
  }

  /** Commits the transaction (nothing to do when not active). */
  public void commit() throws CommitTransactionException {
    if (this.active && this.db.isClosed()) throw new CommitTransactionException("Database session closed");
    this.active = false;
  }

  /** Commits, then starts a new transaction. */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    commit();
    begin();
  }

  /** Aborts the transaction; changes already written stay (no rollback in the stand-in). */
  public void abort() {
    if (this.active) LOGGER.debug("Transaction aborted");
    this.active = false;
  }
}
