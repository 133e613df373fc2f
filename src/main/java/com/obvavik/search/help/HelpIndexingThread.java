package com.obvavik.search.help;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread used to index help content.
 */
public final class HelpIndexingThread extends ProcessThread {

  /**
   * Logger for class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexingThread.class);

  /**
   * Clear before doing anything else?
   */
  private boolean clearFirst = false;

  /**
   * Total number of files to index.
   */
  private int total = 0;

  /**
   * Number of files already managed.
   */
  private int alreadyDone = 0;

  /**
   * Batch to index documents.
   */
  private final IndexBatch batch = new IndexBatch("help/help/Indexing help content");

  /**
   * The requester that provides access to the content of the help pages.
   */
  private final PSRequester requester = new PSRequester("Indexing help content");

  /**
   * Private constructor.
   * @param username The username to use to start.
   */
  private HelpIndexingThread(String username) {
    super(username, "Help content indexing", null);
  }

  /**
   * @param clear <code>true</code> if the index should be cleared (deleted) first.
   */
  public void setClearFirst(boolean clear) {
    this.clearFirst = clear;
  }

  /**
   * Process the thread.
   */
  @Override
  public void process() {
    boolean queued = false;
    try {
      // Now list indexable files
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index");
      // List files to index (not the directories)
      List<String> documents = listPSMLFiles(PSHelpContent.CONTENT_ROOT.toPath());
      // Update progress
      this.total = documents.size() + (this.clearFirst? 1 : 0);
      this.batch.increaseTotal(this.total);
      this.batch.setComputed();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + documents.size() + " documents to index");

      // Check if nothing to do
      if (documents.isEmpty() && !this.clearFirst) {
        complete("Nothing to index!");
        return;
      }
      // Use the master to queue the items
      IndexMaster master = IndexMaster.getInstance();
      // Clear index first
      if (this.clearFirst) {
        master.clearHelpIndex(this.batch, this.requester);
        this.alreadyDone++;
      }
      // Clear the help catalog before indexing
      Catalog helpCat = Catalogs.getCatalog(HelpIndex.CATALOG_NAME);
      if (helpCat != null) {
        helpCat.clear();
      }
      for (String path : documents) {
        master.indexHelpDocument(path, this.batch, this.requester);
        // Update progress
        updateStatus(ProcessStage.Status.INPROGRESS, "Added "+path+" to indexing queue");
        this.alreadyDone++;
      }
      // This flag is set only after every document is queued. If an exception escapes, complete is
      // not called.
      queued = true;
    } finally {
      if (queued) complete("Finished adding objects to the indexing queue");
    }
  }

  /**
   * Create a new thread.
   * @param username The username of the user who started the thread.
   * @return The new thread.
   */
  public static HelpIndexingThread newInstance(String username) {
    return new HelpIndexingThread(username);
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("indexing");
    out.startObject("progress");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.endObject();
    out.endObject();
  }

  /**
   * List the {@code .psml} files recursively.
   *
   * <p>It will list the relative paths to {@code root}.
   *
   * @param root The root folder to list.
   *
   * @return The list of PSML files as a list of relative paths.
   */
  public static List<String> listPSMLFiles(Path root) {
    List<String> relativePaths = new ArrayList<>();
    try {
      PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:*.psml");
      Files.walkFileTree(root, new SimpleFileVisitor<>() {
        // The +1 skips the separator after the root, so root "/data/help" and file
        // "/data/help/a/b.psml" give "a/b.psml".
        final int from = root.toString().length() + 1;
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          Path name = file.getFileName();
          // The glob is matched against the file name only, so .psml files are found at any depth.
          if (name != null && matcher.matches(name)) {
            // Backslashes become forward slashes so that content IDs split on '/' in
            // HelpIndex.getFields.
            relativePaths.add(file.toString().substring(from).replace('\\', '/'));
          }
          return FileVisitResult.CONTINUE;
        }

      });
    } catch (IOException ex) {
      // An I/O error stops the walk, and the files listed before it are still returned.
      LOGGER.error("Unable to retrieve list of PSML help files to index: {}", ex.getMessage(), ex);
    }
    return relativePaths;
  }
}
