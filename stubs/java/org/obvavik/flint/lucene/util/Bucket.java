// Stand-in for org.obvavik.flint.lucene.util.Bucket (the maker's indexing library): a top-N counter.
package org.obvavik.flint.lucene.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the items with the highest counts, ordered by count (descending; on a tie, first added first).
 * Items with a count of zero or less are not kept.
 *
 * @param <T> the type of item counted
 */
public final class Bucket<T> implements Iterable<T> {

  private final int capacity;

  private final List<Entry<T>> entries = new ArrayList<>();

  /** @param capacity the maximum number of items kept */
  public Bucket(int capacity) {
    this.capacity = capacity;
  }

  /** Adds an item with its count; beyond the capacity the lowest counts are dropped. */
  public void add(T item, int count) {
    if (count <= 0) return;
    int i = this.entries.size();
    while (i > 0 && this.entries.get(i - 1).count() < count) i--;
    if (i >= this.capacity) return;
    this.entries.add(i, new Entry<>(item, count));
    if (this.entries.size() > this.capacity) this.entries.remove(this.capacity);
  }

  /** @return true if no item was kept */
  public boolean isEmpty() {
    return this.entries.isEmpty();
  }

  /** @return the items, highest count first */
  @Override
  public Iterator<T> iterator() {
    return this.entries.stream().map(Entry::item).iterator();
  }

  /** @return the items with their counts, highest count first */
  public Set<Entry<T>> entrySet() {
    return new LinkedHashSet<>(this.entries);
  }

  /**
   * An item with its count.
   *
   * @param <T> the type of item
   * @param item the item
   * @param count its count
   */
  public record Entry<T>(T item, int count) {
  }
}
