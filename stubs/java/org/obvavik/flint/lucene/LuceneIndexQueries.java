// Stand-in for org.obvavik.flint.lucene.LuceneIndexQueries (the maker's indexing library): searching indexes.
package org.obvavik.flint.lucene;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs queries on Lucene indexes and hands out their near-real-time readers and searchers. */
public final class LuceneIndexQueries {

  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexQueries.class);

  private LuceneIndexQueries() {
  }

  /** Runs the query on the index; the results hold a searcher until terminated. */
  public static SearchResults query(Index index, SearchQuery query, SearchPaging paging) throws IndexException {
    IndexSearcher searcher;
    try {
      searcher = lucene(index).acquireSearcher();
    } catch (IOException ex) {
      throw new IndexException("Failed to open index " + index.getIndexID(), ex);
    }
    return run(query, paging, searcher, () -> releaseQuietly(index, searcher));
  }

  /**
   * Runs the query on one reader over all the indexes; the results hold the readers until terminated.
   *
   * @throws IndexSearcher.TooManyClauses if the query expands to too many clauses
   */
  public static SearchResults query(List<Index> indexes, SearchQuery query, SearchPaging paging) throws IndexException {
    MultipleIndexReader multi = getMultipleIndexReader(indexes);
    return run(query, paging, new IndexSearcher(multi.grab()), multi::releaseSilently);
  }

  /** @return a reader over all the indexes, grabbed by {@link MultipleIndexReader#grab()} */
  public static MultipleIndexReader getMultipleIndexReader(List<Index> indexes) {
    return new MultipleIndexReader(indexes);
  }

  /** @return a near-real-time reader of the index, to give back with {@link #release(Index, IndexReader)} */
  public static IndexReader grabReader(Index index) {
    return grabSearcher(index).getIndexReader();
  }

  /** Gives back a reader from {@link #grabReader(Index)}. */
  public static void release(Index index, IndexReader reader) throws IndexException {
    try {
      reader.decRef();
    } catch (IOException ex) {
      throw new IndexException("Failed to release reader of index " + index.getIndexID(), ex);
    }
  }

  /** Gives back a reader from {@link #grabReader(Index)}, if any, logging failures. */
  public static void releaseQuietly(Index index, @Nullable IndexReader reader) {
    if (reader == null) return;
    try {
      release(index, reader);
    } catch (IndexException ex) {
      LOGGER.warn(ex.getMessage(), ex);
    }
  }

  /** @return a near-real-time searcher of the index, to give back with {@link #release(Index, IndexSearcher)} */
  public static IndexSearcher grabSearcher(Index index) {
    try {
      return lucene(index).acquireSearcher();
    } catch (IOException ex) {
      throw new UncheckedIOException("Failed to open index " + index.getIndexID(), ex);
    }
  }

  /** Gives back a searcher from {@link #grabSearcher(Index)}. */
  public static void release(Index index, IndexSearcher searcher) throws IndexException {
    try {
      lucene(index).releaseSearcher(searcher);
    } catch (IOException ex) {
      throw new IndexException("Failed to release searcher of index " + index.getIndexID(), ex);
    }
  }

  /** Gives back a searcher from {@link #grabSearcher(Index)}, if any, logging failures. */
  public static void releaseQuietly(Index index, @Nullable IndexSearcher searcher) {
    if (searcher == null) return;
    try {
      release(index, searcher);
    } catch (IndexException ex) {
      LOGGER.warn(ex.getMessage(), ex);
    }
  }

  private static LuceneIndex lucene(Index index) {
    if (index instanceof LuceneIndex lucene) return lucene;
    throw new IllegalArgumentException("Not a Lucene index: " + index.getIndexID());
  }

  /** Runs the search, releasing the searcher if it fails. */
  private static SearchResults run(SearchQuery query, SearchPaging paging, IndexSearcher searcher, Runnable release) throws IndexException {
    try {
      return new SearchResults(query, paging, searcher, release);
    } catch (IndexSearcher.TooManyClauses ex) {
      release.run();
      throw ex;
    } catch (IOException | RuntimeException ex) {
      release.run();
      throw new IndexException("Failed to run query " + query.toQuery() + ": " + ex.getMessage(), ex);
    }
  }
}
