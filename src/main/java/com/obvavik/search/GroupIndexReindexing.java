package com.obvavik.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Keeps track of the group indexes being rebuilt (cleared then reindexed by a batch).
 *
 * <p>Thread-safe: written by the indexing threads, read by the index listener and the search generators.
 */
public final class GroupIndexReindexing {

  /**
   * A reindexing: the batch doing it, and whether to close the index when it is done.
   */
  private record Reindexing(String batchId, boolean closeIndexWhenDone) {}

  /**
   * Group ID to reindexing in progress.
   */
  private static final Map<Long, Reindexing> REINDEXING = new ConcurrentHashMap<>();

  private GroupIndexReindexing() {
  }

  /**
   * Records that the index of a group is being rebuilt by a batch, replacing any earlier entry.
   *
   * @param groupId            The ID of the group
   * @param batchId            The ID of the batch rebuilding the index
   * @param closeIndexWhenDone Whether the index should be closed once the batch ends
   */
  public static void startReindexing(Long groupId, String batchId, boolean closeIndexWhenDone) {
    REINDEXING.put(groupId, new Reindexing(batchId, closeIndexWhenDone));
  }

  /**
   * @param groupId The ID of the group
   * @return <code>true</code> while the index of the group is being rebuilt
   */
  public static boolean isReindexing(@Nullable Long groupId) {
    return groupId != null && REINDEXING.containsKey(groupId);
  }

  /**
   * @param groupId The ID of the group
   * @param batchId The ID of a batch
   * @return <code>true</code> only if that batch is the one rebuilding the index of the group
   */
  public static boolean isReindexingBatch(Long groupId, String batchId) {
    Reindexing r = REINDEXING.get(groupId);
    return r != null && r.batchId().equals(batchId);
  }

  /**
   * Ends the reindexing of a group.
   *
   * @param groupId The ID of the group
   * @return whether the index should now be closed (<code>false</code> if it was not being rebuilt)
   */
  public static boolean stopReindexing(Long groupId) {
    Reindexing r = REINDEXING.remove(groupId);
    return r != null && r.closeIndexWhenDone();
  }

}
