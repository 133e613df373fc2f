// Stand-in for org.obvavik.flint.lucene.query.PredicateSearchQuery (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.xmlwriter.XMLWriter;

/** A query in Lucene's classic query syntax (default field {@code pscontent}), sorted by a field or by relevance. */
public final class PredicateSearchQuery implements SearchQuery {

  private static final String DEFAULT_FIELD = "pscontent";

  private final String predicate;

  private final Query query;

  private final Sort sort;

  /**
   * @param predicate the query in Lucene syntax
   * @param analyzer  the analyzer for the terms of the predicate
   * @param sortField the field (with sorted doc values) to sort by; null or empty for relevance
   *
   * @throws IndexException if the predicate cannot be parsed
   */
  public PredicateSearchQuery(String predicate, Analyzer analyzer, @Nullable String sortField) throws IndexException {
    this.predicate = predicate;
    try {
      this.query = new QueryParser(DEFAULT_FIELD, analyzer).parse(predicate);
    } catch (ParseException ex) {
      throw new IndexException("Invalid predicate " + predicate + ": " + ex.getMessage(), ex);
    }
    this.sort = sortField == null || sortField.isEmpty() ? Sort.RELEVANCE : new Sort(new SortField(sortField, SortField.Type.STRING));
  }

  @Override
  public Query toQuery() {
    return this.query;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public Sort getSort() {
    return this.sort;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("predicate-query");
    xml.attribute("predicate", this.predicate);
    xml.attribute("query", this.query.toString());
    xml.closeElement();
  }
}
