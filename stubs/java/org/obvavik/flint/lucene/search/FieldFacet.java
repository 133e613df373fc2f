// Stand-in for org.obvavik.flint.lucene.search.FieldFacet (the maker's indexing library).
package org.obvavik.flint.lucene.search;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.facet.FlexibleFieldFacet;

/** A facet over all the terms of a field (counts read with {@link #getValues()}). */
public final class FieldFacet extends FlexibleFieldFacet {

  private FieldFacet(String name) {
    super(name);
  }

  /**
   * @param field  the field
   * @param reader the index reader (the terms are read when computing, from the searcher)
   * @return a facet over the field
   */
  public static FieldFacet newFacet(String field, IndexReader reader) {
    return new FieldFacet(field);
  }

  /** Counts every term of the field in the documents matching the query. */
  public void compute(IndexSearcher searcher, @Nullable Query base) throws IOException {
    compute(searcher, base, Integer.MAX_VALUE);
  }
}
