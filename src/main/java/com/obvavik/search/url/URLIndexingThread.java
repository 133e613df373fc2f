package com.obvavik.search.url;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.util.ArrayList;
import java.util.List;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexing of URLs in a ObvaVik Site.
 *
 * <p>Extends the base class ProcessThread to add support for indexing URIs.
 *
 */
public final class URLIndexingThread extends ProcessThread {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLIndexingThread.class);

  /**
   * Whether to clear the index first
   */
  private boolean clearFirst = false;

  /**
   * Number of URLs to index
   */
  private int total = 0;

  /**
   * Number of URLs added to index
   */
  private int alreadyDone = 0;

  /**
   * Batch to track indexing
   */
  private final IndexBatch batch = new IndexBatch("urls/urls/Indexing URLs");

  /**
   * Requester for the indexing
   */
  private final PSRequester requester = new PSRequester("Indexing URLs");

  /**
   * Creates a new process thread for URIs.
   *
   * @param username The name of the user launching the thread
   */
  private URLIndexingThread(String username) {
    // The third argument is null, so this thread is not created for any single group.
    super(username, "URL indexing", null);
  }

  /**
   * @param clear <code>true</code> to clear the index before adding the urls; <code>false</code> otherwise.
   */
  public void setClearFirst(boolean clear) {
    this.clearFirst = clear;
  }

  /**
   * What this thread will do: index all external URLs.
   */
  public void process() {

    // This is set only after every URL has been queued without cancellation. Early returns,
    // cancellation and exceptions leave it false, so the finally block completes the thread only
    // on success.
    boolean queued = false;
    try {
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index");

      // Compute URIs to index
      List<Long> urls = new ArrayList<>();
      try (Database db = Database.open()) {
        int count = 0;
        for (URI uri : DatabaseQuery.getExternalURIsByType(db, null)) {
          if (URIs.canBeIndexedAsURL(uri)) {
            urls.add(uri.getId());
          }
          count++;
          // Cancellation is polled once every 100 rows scanned, not on every row.
          if (count % 100 == 0 && wasCancelled())
            return;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to query database for URLs to index", ex);
        fail("Failed to query database for URLs to index: " + ex.getMessage());
        return;
      }

      if (wasCancelled())
        return;

      // The clear step counts as one unit of work, so 40 URLs with clearFirst give a total of 41.
      // With no URLs the total stays 0 even when clearFirst is set.
      this.total = urls.isEmpty() ? 0 : urls.size() + (clearFirst ? 1 : 0);
      batch.increaseTotal(total);
      batch.setComputed();

      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+urls.size()+" documents to index");
      // if none, we simply end here.
      if (urls.isEmpty()) {
        // The thread completes here directly. queued stays false, so the finally block does not
        // complete it a second time.
        complete("Nothing to index!");
        return;
      }

      // Get the index master
      IndexMaster master = IndexMaster.getInstance();

      // Remove previous index for url
      if (clearFirst) {
        master.clearURLsIndex(this.batch, this.requester);
        // This matches the extra unit added to total for the clear step.
        alreadyDone++;
      }
      // The catalog is cleared on every run that gets this far, whether or not clearFirst is set.
      Catalog urlsCat = Catalogs.getCatalog(URLsIndex.CATALOG_NAME);
	  if (urlsCat != null) {
		  urlsCat.clear();
	  }

      for (Long id : urls) {
        // Progress counts URLs handed to the queue, not URLs already written to the index.
        master.indexURL(id, false, this.batch, this.requester);
        updateStatus(ProcessStage.Status.INPROGRESS, "Added URL "+id+" to indexing queue");
        alreadyDone++;
        // Stop if the thread was cancelled
        if (wasCancelled())
          break;
      }
      queued = !wasCancelled();
    } finally {
      if (queued) complete("Finished adding objects to the indexing queue");
    }

  }

  /**
   * Creates a new process thread for URIs.
   *
   * @param username The name of the user launching the thread
   *
   * @return a new process thread for URIS.
   */
  public static URLIndexingThread newInstance(String username) {
    return new URLIndexingThread(username);
  }


  public void writeThreadElements(OutputPrinter out) {
    // Report indexing progress
    out.startObject("indexing");
    out.startObject("progress");
    out.field("current", this.alreadyDone);
    out.field("total",   this.total);
    out.endObject();
    out.endObject();
  }
}
