// Stand-in for com.obvavik.base.thread.ProcessManager (the server's framework): runs ProcessThreads in the background.
package com.obvavik.base.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs background tasks, each on a thread of its own, and keeps the running ones by ID. */
public final class ProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  private static final ProcessManager INSTANCE = new ProcessManager();

  private final Map<String, ProcessThread> running = new ConcurrentHashMap<>();

  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "process-manager");
    t.setDaemon(true);
    return t;
  });

  private ProcessManager() {}

  /** @return the single instance */
  public static ProcessManager getInstance() {
    return INSTANCE;
  }

  /**
   * Runs the task in the background and returns at once.
   *
   * @param thread the task
   */
  public void start(ProcessThread thread) {
    this.running.put(thread.getId(), thread);
    this.executor.execute(() -> run(thread));
  }

  /**
   * Cancels a running task.
   *
   * @param id the ID of the task
   * @return whether a running task had that ID
   */
  public boolean cancel(String id) {
    ProcessThread thread = this.running.get(id);
    if (thread != null) thread.cancel();
    return thread != null;
  }

  private void run(ProcessThread thread) {
    Thread.currentThread().setName("process-" + thread.getId());
    thread.updateStatus(ProcessStage.Status.INPROGRESS, "Started");
    try {
      thread.process();
      thread.complete(thread.getStage().getMessage());
    } catch (RuntimeException | Error ex) {
      LOGGER.error("Process {} ({}) failed", thread.getId(), thread.getName(), ex);
      thread.fail("Unexpected error: " + ex.getMessage());
    } finally {
      this.running.remove(thread.getId());
      Thread.currentThread().setName("process-manager");
    }
  }
}
