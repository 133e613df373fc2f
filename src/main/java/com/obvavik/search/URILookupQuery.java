/*
 * Wraps one term match on the "psid" index field, so a search returns the index entries stored for
 * a single URI ID; the query, its XML form and its lack of sorting all come from that one term.
 */
package com.obvavik.search;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.TermParameter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Query to find index entries for a given URI ID.
 */
public final class URILookupQuery implements SearchQuery {
  private static final String URI_ID_FIELD = "psid";
  private final TermParameter term;

  public URILookupQuery(String id) {
    this.term = new TermParameter(URI_ID_FIELD, id);
  }

  /**
   * No sort is given, so result order is left to the search itself.
   */
  public @Nullable Sort getSort() {
    return null;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public Query toQuery() {
    return this.term.toQuery();
  }

  public void toXML(XMLWriter xml) throws IOException {
    this.term.toXML(xml);
  }

}
