// Stand-in for org.obvavik.flint.lucene.query.Queries (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/** Utilities to combine queries. */
public final class Queries {

  private Queries() {
  }

  /** @return a query requiring both */
  public static Query and(Query a, Query b) {
    return new BooleanQuery.Builder().add(a, Occur.MUST).add(b, Occur.MUST).build();
  }

  /** @return a query requiring either */
  public static Query or(Query a, Query b) {
    return new BooleanQuery.Builder().add(a, Occur.SHOULD).add(b, Occur.SHOULD).build();
  }

  /** @return true if the text is wrapped in double quotes */
  public static boolean isAPhrase(String text) {
    return text.length() > 1 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"';
  }
}
