// Stand-in for org.obvavik.flint.lucene.LuceneDeleteRule (the maker's library): delete rule as a Lucene query.
package org.obvavik.flint.lucene;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.lucene.query.SearchQuery;

/** Deletes the documents matching a query, or holding a term. */
public final class LuceneDeleteRule implements DeleteRule {

  private final @Nullable SearchQuery query;
  private final @Nullable Term term;

  /** Deletes the documents matching the query. */
  public LuceneDeleteRule(SearchQuery query) {
    this.query = query;
    this.term = null;
  }

  /** Deletes the documents where the (untokenized) field has that value. */
  public LuceneDeleteRule(String field, String value) {
    this.query = null;
    this.term = new Term(field, value);
  }

  /** @return the Lucene query selecting the documents to delete, null if it selects none. */
  public @Nullable Query toQuery() {
    return this.term != null ? new TermQuery(this.term) : this.query.toQuery();
  }

  @Override
  public String toString() {
    Query q = toQuery();
    return "delete " + (q == null ? "nothing" : q.toString());
  }
}
