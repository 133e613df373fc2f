// Stand-in for org.obvavik.flint.lucene.util.Highlighter (the maker's indexing library): Lucene highlighter in XML.
package org.obvavik.flint.lucene.util;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.jspecify.annotations.Nullable;

/** Highlights the matches of a query in field values, as XML. */
public final class Highlighter {

  private final @Nullable Query query;

  private final Analyzer analyzer;

  private String tag = "term";

  /**
   * @param query    the query whose matches are highlighted
   * @param analyzer the analyzer to tokenize the text with
   */
  public Highlighter(@Nullable Query query, Analyzer analyzer) {
    this.query = query;
    this.analyzer = analyzer;
  }

  /** @param name the element wrapping each match */
  public void setMarkerTag(String name) {
    this.tag = name;
  }

  /**
   * The best fragment of about {@code length} characters, XML-escaped, matches wrapped in the marker tag.
   *
   * @return the fragment or null if nothing matched
   * @throws org.apache.lucene.search.IndexSearcher.TooManyClauses if the query expands to too many terms
   */
  public @Nullable String highlight(String field, String text, int length) {
    if (this.query == null) return null;
    QueryScorer scorer = new QueryScorer(this.query, field);
    org.apache.lucene.search.highlight.Highlighter h = new org.apache.lucene.search.highlight.Highlighter(
        new SimpleHTMLFormatter('<' + this.tag + '>', "</" + this.tag + '>'), Documents::escape, scorer);
    h.setTextFragmenter(new SimpleSpanFragmenter(scorer, length));
    try {
      return h.getBestFragment(this.analyzer, field, text);
    } catch (IOException | InvalidTokenOffsetsException ex) {
      return null;
    }
  }
}
