// Stand-in for org.obvavik.flint.lucene.search.DocumentCounter (the maker's indexing library).
package org.obvavik.flint.lucene.search;

import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/** A collector counting the documents it collects. */
public final class DocumentCounter extends SimpleCollector {

  private int count = 0;

  @Override
  public void collect(int doc) {
    this.count++;
  }

  @Override
  public ScoreMode scoreMode() {
    return ScoreMode.COMPLETE_NO_SCORES;
  }

  /** @return the number of documents collected */
  public int getCount() {
    return this.count;
  }
}
