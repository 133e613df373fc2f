// Stand-in for org.obvavik.flint.lucene.MultipleIndexReader (the maker's indexing library).
package org.obvavik.flint.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One reader over several indexes, grabbed once and released together. */
public final class MultipleIndexReader {

  private static final Logger LOGGER = LoggerFactory.getLogger(MultipleIndexReader.class);

  private final List<Index> indexes;

  private final List<IndexReader> grabbed = new ArrayList<>();

  private @Nullable MultiReader reader;

  MultipleIndexReader(List<Index> indexes) {
    this.indexes = List.copyOf(indexes);
  }

  /** @return a reader over all the indexes (the same one until released) */
  public synchronized IndexReader grab() throws IndexException {
    if (this.reader == null) {
      try {
        for (Index index : this.indexes) this.grabbed.add(LuceneIndexQueries.grabReader(index));
        this.reader = new MultiReader(this.grabbed.toArray(new IndexReader[0]), false);
      } catch (IOException | RuntimeException ex) {
        releaseSilently();
        throw new IndexException("Failed to open readers: " + ex.getMessage(), ex);
      }
    }
    return this.reader;
  }

  /** Releases what {@link #grab()} acquired, if anything. */
  public synchronized void releaseSilently() {
    try {
      if (this.reader != null) this.reader.close();
    } catch (IOException ex) {
      LOGGER.warn("Failed to close multiple reader", ex);
    }
    this.reader = null;
    for (int i = 0; i < this.grabbed.size(); i++) LuceneIndexQueries.releaseQuietly(this.indexes.get(i), this.grabbed.get(i));
    this.grabbed.clear();
  }
}
