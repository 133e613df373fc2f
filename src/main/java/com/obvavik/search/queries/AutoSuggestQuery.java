package com.obvavik.search.queries;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.search.Terms;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Provide auto-suggestion using a Lucene index
 *
 */
public final class AutoSuggestQuery implements SearchQuery {

  /**
   * Input to suggest for
   */
  private final String input;

  /**
   * Fields to suggest for
   */
  private final List<String> fields;

  /**
   * Flint schema analyzer
   */
  private final Analyzer analyzer;

  /**
   * Lucene query
   */
  private @Nullable Query query = null;

  /**
   * Whether too many prefixes were computed
   */
  private boolean tooManyPrefixes = false;

  /**
   * Whether we apply the prefix query only to the last search term
   */
  private boolean prefixLastTermOnly = true;

  /**
   * Whether the search results should be a union for all search terms
   * by default it is an intersection of all search terms
   */
  private boolean unionTermResults =  false;

  /**
   * Additional search criteria
   */
  private final @Nullable Query condition;

  /**
   * Create a new suggestion query.
   *
   * @param input field input
   * @param fields required fields
   * @param analyzer required analyzer
   * @param condition optional additional condition
   */
  public AutoSuggestQuery(String input, List<String> fields, Analyzer analyzer, @Nullable Query condition) {
    // The list is kept as given, so later changes to it by the caller show up in fields and
    // isEmpty().
    this.input = input;
    this.fields = fields;
    this.analyzer = analyzer;
    this.condition = condition;
  }

  public void setPrefixLastTermOnly(boolean prefixLastTermOnly) {
    this.prefixLastTermOnly = prefixLastTermOnly;
  }

  public void setUnionTermResults(boolean unionTermResults) {
    this.unionTermResults = unionTermResults;
  }

  /**
   * As the method name implies, just compute the query.
   * We do that before any attempt to get the query to test if it doesn't reach the max of terms.
   * If too many clauses are generated, the part computed so far is kept and the query is flagged as incomplete.
   * This is expensive as we have to retrieve distinct terms from the index to make this work.
   *
   * @param reader IndexReader
   *
   * @throws IOException error parsing or searching index
   */
  public void compute(IndexReader reader) throws IOException {
    // Must run before toQuery(); until then the query is null. It also sets the incomplete flag,
    // which toXML reads.
    BooleanQuery mainQuery = computeQuery(reader);
    if (this.condition == null) {
      this.query = mainQuery;
    } else {
      // The extra condition is ANDed with the suggestion query, so a suggestion must also meet the
      // condition.
      BooleanQuery.Builder combined = new BooleanQuery.Builder();
      SearchUtils.addMustClause(combined, this.condition);
      combined.add(mainQuery, BooleanClause.Occur.MUST);
      this.query = combined.build();
    }
  }

  /**
   * True when the limit on prefix terms or Lucene's clause limit cut the query short.
   */
  public boolean isIncomplete() {
    return this.tooManyPrefixes;
  }


  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("suggestion-query");
    xml.attribute("input", this.input);
    // The attribute is written only when the query was truncated.
    if (this.tooManyPrefixes) {
      xml.attribute("incomplete", "true");
    }
    xml.attribute("fields", String.join(",", this.fields));

    if (this.condition != null) {
      xml.openElement("condition");
      xml.writeText(this.condition.toString());
      xml.closeElement();
    }

    xml.closeElement();
  }

  @Override
  public @Nullable Query toQuery() {
    // Null until compute has been called.
    return this.query;
  }

  @Override
  public boolean isEmpty() {
    // With no input or no fields there is nothing to suggest.
    return this.input.isEmpty() || this.fields.isEmpty();
  }

  public Sort getSort() {
    return Sort.RELEVANCE;
  }

  /**
   * Compute query using index reader and mapping
   *
   * @param reader the IndexReader to use
   *
   * @return BooleanQuery to use
   *
   * @throws IOException error creating query
   */
  private BooleanQuery computeQuery(IndexReader reader) throws IOException {
    // Counts clauses across all fields together, not per field. Exact terms count toward it as
    // well as prefix expansions.
    int maxPrefixes = GlobalSettings.getInt("maxAutosuggestPrefixes", 800);
    int totalPrefixes = 0; // sum across all fields
    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    // iterate across fields to bring suggestions
    BooleanQuery.Builder fieldQuery = null;
    BooleanQuery.Builder prefixesQuery = null;
    List<String> values = null;
    try {
      // we want to keep stop words in the query otherwise it's nearly impossible to suggest when having queries
      // with stop words
      Analyzer clonedWithStopWords = IndexAnalyzers.cloneAnalyzerKeepStopwords(this.analyzer);

      // iterate across fields
      for (String field : this.fields) {
        // tokenize field input using the proper analyzer for the field
        // if it removes stop words then we need to keep them until the last term
        // otherwise they cannot be search as English analyzer doesn't done prefix search
        boolean checkStopWords = IndexAnalyzers.isAnalyzerTokenizingField(this.analyzer, field) && IndexAnalyzers.isAnalyzerRemovingStopWordsField(this.analyzer, field);
        List<String> words = Fields.toTerms(field, this.input, checkStopWords ? clonedWithStopWords : this.analyzer);
        words:
        for (int i = 0; i < words.size(); i++) {
          String word = words.get(i);
          // we delete stop words only if it's checked with stop words and they are, and it's not the last term
          boolean lastOne = i == words.size() -1;
          // A stop word is kept only as the last word, because the user may still be typing it;
          // e.g. "the" could be the start of "theory". An earlier stop word is dropped because
          // this field's analyzer removes stop words, so they are not in the index.
          boolean shouldBeRemoved = checkStopWords && EnglishAnalyzer.ENGLISH_STOP_WORDS_SET.contains(word) && !lastOne;
          if (!shouldBeRemoved) {
            // initiate a field query builder as soon as we have one term
            // the prefix query is only added if matching terms are found
            if (fieldQuery == null) fieldQuery = new BooleanQuery.Builder();

            Term term = new Term(field, word);
            // With prefixLastTermOnly, earlier words must match exactly and only the last word is
            // expanded to indexed terms.
            if (!this.prefixLastTermOnly || lastOne) {
              // get all indexed terms starting with this prefix
              prefixesQuery = new BooleanQuery.Builder();
              values = Terms.prefix(reader, term);
              try {
                for (String v : values) {
                  addTermQuery(term, v, prefixesQuery);
                  totalPrefixes++;
                  // stop processing the words of this field once the limit is reached
                  if (totalPrefixes >= maxPrefixes) {
                    this.tooManyPrefixes = true;
                    break words;
                  }
                }
              }
              finally {
                // This runs after a normal end, after the break on the limit and after a thrown
                // TooManyClauses. The prefix terms gathered so far are therefore kept. A prefix
                // that matches no indexed term adds no clause, so that word is ignored rather than
                // forcing zero hits.
                if (!values.isEmpty()) {
                  // MUST requires every word to match (intersection); SHOULD lets any word match
                  // (union).
                  fieldQuery.add(prefixesQuery.build(), this.unionTermResults ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST);
                }
                values = null;
                prefixesQuery = null;
              }
            } else {
              fieldQuery.add(new TermQuery(term), this.unionTermResults ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST);
              totalPrefixes++;
            }
          }
        }

        // A field contributes only if its words produced clauses. Fields are SHOULD, so a hit in
        // any one field is enough.
        if (fieldQuery != null && fieldQuery.build().iterator().hasNext()) builder.add(fieldQuery.build(), BooleanClause.Occur.SHOULD);
        // Reset so the next field starts fresh and the catch block sees only the field being
        // processed.
        fieldQuery = null;
      }
    } catch (IndexSearcher.TooManyClauses ex) {
      // Whatever was built before the clause limit was hit is still returned, flagged as
      // incomplete.
      this.tooManyPrefixes = true;
        // check whether we were trying a specific set of values
      if (fieldQuery != null && prefixesQuery != null && values != null) {
        if (!values.isEmpty())
          fieldQuery.add(prefixesQuery.build(), this.unionTermResults ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST);
      }
      if (fieldQuery != null && fieldQuery.build().iterator().hasNext()) builder.add(fieldQuery.build(), BooleanClause.Occur.SHOULD);
    }

    return builder.build();
  }

  private void addTermQuery(Term original, String value, BooleanQuery.Builder query) throws IndexSearcher.TooManyClauses {
    // Boost the exact match
    if (value.equals(original.text())) {
      // The exact word ranks above longer completions; e.g. for "car", "car" scores twice as high
      // as "cart".
      query.add(new BoostQuery(new TermQuery(original), 2f), BooleanClause.Occur.SHOULD);
    }
    else {
      query.add(new TermQuery(new Term(original.field(), value)), BooleanClause.Occur.SHOULD);
    }
  }


}
