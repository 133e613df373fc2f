// Stand-in for org.obvavik.flint.OpenIndexManager (the maker's library): caps the number of open indexes.
package org.obvavik.flint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps track of the open indexes and closes the least recently used ones above the maximum. */
public final class OpenIndexManager {

  private static final Map<Index, Boolean> OPEN = new LinkedHashMap<>(16, 0.75f, true);

  private static int max = 50;

  private OpenIndexManager() {
  }

  /** Sets the maximum number of indexes open at once. */
  public static synchronized void setMaxOpenedIndexes(int maximum) {
    max = Math.max(1, maximum);
  }

  /** The index is open and was just used; closes the least recently used others above the maximum. */
  public static void used(Index index) {
    List<Index> evicted = new ArrayList<>();
    synchronized (OpenIndexManager.class) {
      OPEN.put(index, Boolean.TRUE);
      Iterator<Index> it = OPEN.keySet().iterator();
      while (OPEN.size() > max && it.hasNext()) {
        Index eldest = it.next();
        if (eldest == index) continue;
        it.remove();
        evicted.add(eldest);
      }
    }
    for (Index eldest : evicted) eldest.close();
  }

  /** The index was closed. */
  public static synchronized void closed(Index index) {
    OPEN.remove(index);
  }

  /** Closes every open index. */
  public static void closeAll() {
    List<Index> all;
    synchronized (OpenIndexManager.class) {
      all = new ArrayList<>(OPEN.keySet());
    }
    for (Index index : all) index.close();
  }
}
