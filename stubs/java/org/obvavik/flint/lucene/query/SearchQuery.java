// Stand-in for org.obvavik.flint.lucene.query.SearchQuery (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import org.apache.lucene.search.Sort;
import org.jspecify.annotations.Nullable;

/** A query to run on an index: a null or empty query gives no results. */
public interface SearchQuery extends SearchParameter {

  /** @return the sort order; null or {@link Sort#RELEVANCE} sorts by score */
  @Nullable Sort getSort();
}
