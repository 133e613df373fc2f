package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.DateTermFilter;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.flint.lucene.search.NumericTermFilter;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This defines the representation of a query within ObvaVik.
 *
 * <p>It is built either from a predicate - which follows the Lucene
 * syntax - or from a <i>question</i> - as defined in the Flint query module.
 *
 * <p>A query can also apply different filters and ranges.
 *
 * <p>Note: the predicate MUST follow the Lucene syntax:
 * <code>title:<i>value</i> OR text:<i>value</i></code>.
 *
 * @see org.obvavik.flint.lucene.query.Question
 * @see org.apache.lucene.search.Query
 */
public final class ObvaVikQuery implements SearchQuery, UniversallyPrintable {

  /**
   * The question used to create this query.
   */
  private final @Nullable Question _question;

  /**
   * The predicate used to create this query, if any.
   */
  private final @Nullable String _predicate;

  /**
   * The default field used to parse the predicate, if any.
   */
  private final @Nullable String _defaultfield;

  /**
   * The filters to apply to the search query.
   */
  private final @Nullable List<Filter> _filters;

  /**
   * The ranges to apply to the search query.
   */
  private final @Nullable List<Ranges.Range<?>> _ranges;

  /**
   * The sort object to apply to if the relevance not used.
   */
  private final @Nullable Sort _sort;

  /**
   * The analyser used by the parser.
   */
  private final @Nullable Analyzer _analyser;

  /**
   * The base query if different than the final query.
   */
  private final @Nullable Query _baseQuery;

  /**
   * The final query.
   */
  private final @Nullable Query _query;

  /**
   * Custom filter if not null.
   */
  private final @Nullable Query _customFilter;

  /**
   * Is the condition an OR or AND.
   */
  private final boolean _customFilterAnd;

  /**
   * An empty query constructor.
   */
  private ObvaVikQuery() {
    // Empty query: every member is null, so isEmpty() is true and toQuery() returns null.
    this._question = null;
    this._predicate = null;
    this._defaultfield = null;
    this._filters = null;
    this._ranges = null;
    this._sort = null;
    this._analyser = null;
    this._baseQuery = null;
    this._query = null;
    this._customFilter = null;
    this._customFilterAnd = false;
  }

  /**
   * Constructor.
   *
   * @param predicate       the predicate to parse if any
   * @param defaultfield    the default field if parsing a predicate
   * @param analyser        the analyser to use with the predicate
   * @param question        the question that produced this query
   * @param filters         the filters to apply - CANNOT BE NULL
   * @param ranges          the ranges to apply - CANNOT BE NULL
   * @param customFilter    the custom filter to combine with the query, if any
   * @param customFilterAnd whether the custom filter is combined with AND (otherwise OR)
   * @param sort            the sort to apply - CANNOT BE NULL
   *
   * @throws ParseException if the predicate cannot be parsed
   *
   * @throws NullPointerException if any of the arguments are not valid.
   */
  private ObvaVikQuery(@Nullable String predicate, @Nullable String defaultfield, @Nullable Analyzer analyser, @Nullable Question question, @Nullable List<Filter> filters, @Nullable List<Ranges.Range<?>> ranges, @Nullable Query customFilter, boolean customFilterAnd, @Nullable Sort sort) throws ParseException {
    // The question CAN be null if the predicate is not null
    if (predicate == null && question == null) throw new NullPointerException("predicate or question");
    // A default field and analyser are required only when parsing a predicate. The Builder does
    // not check the default field, so a missing one surfaces here.
    if (predicate != null && defaultfield == null) throw new NullPointerException("defaultfield");
    if (predicate != null && analyser == null) throw new NullPointerException("analyser");
    this._question = question;
    this._predicate = predicate;
    this._defaultfield = defaultfield;
    this._analyser = analyser;
    // Every instance built by this constructor has non-null filters, sort and ranges. Only the
    // no-argument instance leaves them null, hence the null checks elsewhere.
    this._filters  = Objects.requireNonNull(filters, "filters are required, even if empty");
    this._sort     = Objects.requireNonNull(sort, "sort are required, even if empty");
    this._ranges   = Objects.requireNonNull(ranges, "ranges are required, even if empty");
    this._customFilter   = customFilter;
    this._customFilterAnd   = customFilterAnd;

    // Create the inner query
    Query base = predicate != null ? toPredicateQuery(predicate, defaultfield, analyser) : question.toQuery();
    // A question or predicate that produces no Lucene query matches every document, so the ranges
    // and filters alone then decide the result.
    if (base == null) base = new MatchAllDocsQuery();

    // Apply range
    this._baseQuery = applyRanges(base, ranges);

    // Finally apply the filters (if any)
    Query q = applyFilters(this._baseQuery, filters);
    // The custom filter is combined last, after ranges and filters. With OR, documents matching
    // only the custom filter are returned even if they fail the ranges or filters.
    if (this._customFilter != null) {
      if (customFilterAnd)
        q = Queries.and(q, this._customFilter);
      else
        q = Queries.or(q, this._customFilter);
    }
    this._query = q;
  }

  public @Nullable Question question() {
    return this._question;
  }

  public @Nullable Sort getSort() {
    return this._sort;
  }

  @Override
  public boolean isEmpty() {
    // True only for the instance created by the no-argument constructor.
    return this._query == null ;
  }

  @Override
  public @Nullable Query toQuery() {
    return this._query;
  }

  public @Nullable Query getBaseQuery() {
    return this._baseQuery;
  }

  public @Nullable List<Filter> getFilters() {
    return this._filters;
  }

  @Override
  public String toString() {
    return this._query == null ? "[EMPTY]" : this._query.toString();
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("query", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    if (!isEmpty()) {
      String predicate = this._query.toString();
      xml.attribute("predicate", predicate);
      if (this._question != null) {
        xml.openElement("question", true);
        xml.attribute("empty", Boolean.toString(this._question.isEmpty()));
        // Flags questions whose text yields no terms for at least one field after analysis.
        if (stopWordsOnly()) xml.attribute("stop-words-only", "true");
        for (String field : this._question.fields()) {
          xml.openElement("field");
          Float boost = this._question.getBoost(field);
          // A field with no explicit boost is reported as "1.0".
          xml.attribute("boost", boost != null ? boost.toString() : "1.0");
          xml.attribute("name", field);
          xml.closeElement();
        }
        xml.element("text", this._question.question());
        xml.closeElement();
      }
      if (this._filters != null && !this._filters.isEmpty()) {
        xml.openElement("filters", true);
        for (Filter f : this._filters) {
          f.toXML(xml);
        }
        xml.closeElement();
      }
      Ranges.toXML(this._ranges, xml);
      // The sort is compared by identity with Sort.RELEVANCE. Any other Sort instance goes to the
      // field branch, even one equivalent to relevance.
      xml.openElement("sort", this._sort != Sort.RELEVANCE);
      if (this._sort == Sort.RELEVANCE) xml.attribute("by", "relevance");
      else if (this._sort != null) {
        xml.attribute("by", "fields");
        for (SortField sf : this._sort.getSort()) {
          xml.openElement("sortfield");
          xml.attribute("field", sf.getField());
          xml.attribute("type", sf.getType().name());
          xml.attribute("reverse", Boolean.toString(sf.getReverse()));
          xml.closeElement();
        }
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  public void print(OutputPrinter out) {
    out.startObject("query");
    out.field("empty", isEmpty());
    if (!isEmpty()) {
      String predicate = this._query.toString();
      out.field("predicate", predicate);
      if (this._question != null) {
        out.startObject("question");
        out.field("empty", this._question.isEmpty());
        if (stopWordsOnly()) out.field("stop-words-only", true);
        out.startCollection("fields", OutputPrinter.CollectionOption.JSON_ONLY);
        for (String field : this._question.fields()) {
          out.startObject("field");
          Float boost = this._question.getBoost(field);
          out.field("boost", boost != null ? boost.toString() : "1.0");
          out.field("name", field);
          out.endObject();
        }
        out.endCollection();
        out.field("text", this._question.question(), OutputPrinter.FieldOption.XML_ELEMENT);
        out.endObject();
      }
      if (this._filters != null && !this._filters.isEmpty()) {
        out.startCollection("filters");
        for (Filter f : this._filters) {
          Filters.print(f, out);
        }
        out.endCollection();
      }
      Ranges.print(this._ranges, out);
      // Same identity test as in toXML, so both outputs agree on when the sort is treated as
      // relevance.
      out.startObject("sort", this._sort == Sort.RELEVANCE ? OutputPrinter.ObjectOption.XML_EMPTY : OutputPrinter.ObjectOption.DEFAULT);
      if (this._sort == Sort.RELEVANCE) out.field("by", "relevance");
      else if (this._sort != null) {
        out.field("by", "fields");
        out.startCollection("sortfields", OutputPrinter.CollectionOption.JSON_ONLY);
        for (SortField sf : this._sort.getSort()) {
          out.startObject("sortfield");
          out.field("field", sf.getField());
          out.field("type", sf.getType().name());
          out.field("reverse", sf.getReverse());
          out.endObject();
        }
        out.endCollection();
      }
      out.endObject();
    }
    out.endObject();
  }

  /**
   * Creates a new ObvaVik Query based on this existing query but with
   * a new Question.
   *
   * @param question the question to use to create a new query
   *
   * @return the new query
   */
  public @Nullable ObvaVikQuery newQuery(Question question) {
    try {
      // The new query is always question-based: the predicate and default field are dropped even
      // if this query was built from a predicate. Null members from an empty query fall back to
      // empty lists and relevance sort, because the constructor rejects nulls.
      return new ObvaVikQuery(null, null, this._analyser, question, this._filters != null ? this._filters : Collections.emptyList(),
          this._ranges != null ? this._ranges : Collections.emptyList(), this._customFilter, this._customFilterAnd, this._sort != null ? this._sort : Sort.RELEVANCE);
    } catch (ParseException ex) {
      return null;
    }
  }

  /**
   * Creates a new ObvaVik Query based on this existing query but with
   * new filters.
   *
   * @param filters the filters to add to this query
   *
   * @return the new query
   */
  public @Nullable ObvaVikQuery newQuery(List<Filter> filters) {
    // An empty query is returned unchanged, so the given filters are silently not applied.
    if (isEmpty()) return this;
    try {
      List<Filter> newFilters = new ArrayList<>();
      // The existing filters come first and the new ones are appended, in a fresh list that leaves
      // this query's list untouched.
      if (this._filters != null) newFilters.addAll(this._filters);
      newFilters.addAll(filters);
      return new ObvaVikQuery(this._predicate, this._defaultfield, this._analyser, this._question, newFilters, this._ranges, this._customFilter, this._customFilterAnd, this._sort);
    } catch (ParseException ex) {
      return null;
    }
  }

  public @Nullable Analyzer getAnalyser() {
    return this._analyser;
  }

  private static @Nullable Query toPredicateQuery(@Nullable String predicate, String defaultfield, Analyzer analyser) throws ParseException {
    if (predicate == null) return null;
    // Handle the search by name
    QueryParser parser = new QueryParser(defaultfield, analyser);
    // Leading wildcards are allowed, so a predicate such as "*son" parses instead of throwing
    // ParseException.
    parser.setAllowLeadingWildcard(true);
    return parser.parse(predicate);
  }

  /**
   * Creates a new query from the user query and requires all the given
   * ranges to match.
   *
   * @param query  the user query (or null if nothing specified)
   * @param ranges the ranges to apply
   *
   * @return the query to execute on the index
   */
  private static Query applyRanges(@Nullable Query query, @Nullable List<Ranges.Range<?>> ranges) {
    // Without ranges, the query is returned as is. Otherwise every range is a required clause, so
    // a document must fall in all of them.
    if (ranges == null || ranges.isEmpty()) return query;
    BooleanQuery.Builder fq = new BooleanQuery.Builder();
    for (Ranges.Range<?> range : ranges) {
      fq.add(range.toParameter().toQuery(), BooleanClause.Occur.MUST);
    }
    // Add the user query if not null
    return query == null ? fq.build() : Queries.and(query, fq.build());
  }

  /**
   * Applies all the filters to the provided query.
   *
   * @param query   the query to apply the filters to
   * @param filters the filters to apply, if any
   *
   * @return the resulting query
   */
  private static Query applyFilters(Query query, @Nullable List<Filter> filters) {
    Query newQuery = query;
    if (filters != null) {
      for (Filter filter : filters) {
        // Each filter wraps the query produced by the previous one, so filter order determines how
        // the query is nested.
        newQuery = filter.filterQuery(newQuery);
      }
    }
    return newQuery;
  }

  private boolean stopWordsOnly() {
    if (this._question == null || this._question.isEmpty()) return false;
    for (String field : this._question.fields()) {
      // This is true as soon as one field analyses the question text to no terms, not only when
      // all fields do.
      if (Fields.toTerms(field, this._question.question(), this._analyser).isEmpty()) return true;
    }
    return false;
  }

  /**
   * Builder to help create the query.
   */
  public static final class Builder {

    private @Nullable String _predicate = null;
    private @Nullable String _defaultfield = null;
    private @Nullable Catalog  _catalog    = null;
    private @Nullable Analyzer _analyser   = null;
    private @Nullable String _question = null;
    private @Nullable Query   _customFilter   = null;
    /**
     * Defaults to AND; customFilter(...) always sets this together with the filter.
     */
    private boolean           _customFilterAnd = true;
    private boolean _questionDefaultOperatorOR = false;

    private final List<String> _fields = new ArrayList<>();
    private final List<Ranges.Range<?>> _ranges = new ArrayList<>();

    private final Map<String, StringTermFilter.Builder> _stringFilters = new HashMap<>();
    private final Map<String, NumericTermFilter.Builder> _numericFilters = new HashMap<>();
    private final Map<String, DateTermFilter.Builder> _dateFilters = new HashMap<>();

    private @Nullable List<SortField> _sort = null;

    public Builder() {
    }

    public Builder predicate(String predicate) {
      this._predicate = predicate;
      return this;
    }

    public Builder defaultField(String defaultField) {
      this._defaultfield = defaultField;
      return this;
    }

    public Builder analyser(Analyzer analyser) {
      this._analyser = analyser;
      return this;
    }

    public Builder catalog(Catalog catalog) {
      this._catalog = catalog;
      return this;
    }

    public Builder question(String question) {
      this._question = question;
      return this;
    }

    public Builder customFilter(Query filter, boolean and) {
      this._customFilter = filter;
      this._customFilterAnd = and;
      return this;
    }

    public Builder questionDefaultOperatorOR(boolean questionDefaultOperatorOR) {
      this._questionDefaultOperatorOR = questionDefaultOperatorOR;
      return this;
    }

    public Builder addRange(Ranges.Range<?> range) {
      // A null range is skipped rather than added.
      if (range != null) {
        this._ranges.add(range);
      }
      return this;
    }

    public Builder addSetSortField(String field, boolean reverse) {
      // A field name rejected by Fields.isValidName is ignored without error.
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortedSetSortField(field, reverse));
      }
      return this;
    }

    public Builder addSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortField(field, type, reverse));
      }
      return this;
    }

    public Builder addNumericSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortedNumericSortField(field, type, reverse));
      }
      return this;
    }

    public Builder addSearchField(String field) {
      this._fields.add(field);
      return this;
    }

    public Builder addStringFilter(@Nullable String field, @Nullable String value, BooleanClause.Occur occurrence) {
      if (field != null && value != null) {
        StringTermFilter.Builder f = this._stringFilters.get(field);
        if (f == null) {
          // The first term for a field creates its filter builder; later terms for the same field
          // accumulate in that one filter.
          this._stringFilters.put(field, new StringTermFilter.Builder().name(field).addTerm(value, occurrence));
        } else {
          f.addTerm(value, occurrence);
        }
      }
      return this;
    }

    public Builder addNumericFilter(@Nullable String field, @Nullable Number value, FlintField.NumericType numeric, BooleanClause.Occur occurrence) {
      if (field != null && value != null) {
        NumericTermFilter.Builder f = this._numericFilters.get(field);
        if (f == null) {
          // The numeric type is taken only from the first call for a field; later calls for the
          // same field add numbers but their type argument is ignored.
          this._numericFilters.put(field, new NumericTermFilter.Builder().numeric(numeric).name(field).addNumber(value, occurrence));
        } else {
          f.addNumber(value, occurrence);
        }
      }
      return this;
    }

    public Builder addDateFilter(@Nullable String field, @Nullable Date value, FlintField.Resolution res, BooleanClause.Occur occurrence) {
      if (field != null && value != null) {
        DateTermFilter.Builder f = this._dateFilters.get(field);
        if (f == null) {
          // As with numeric filters, only the first call for a field sets the date resolution.
          this._dateFilters.put(field, new DateTermFilter.Builder().name(field).resolution(LuceneUtils.toResolution(res)).addDate(value, occurrence));
        } else {
          f.addDate(value, occurrence);
        }
      }
      return this;
    }

    public ObvaVikQuery build() throws ParseException {
      // An analyser is required even for question-only queries, since the Question builder is
      // given it.
      if (this._analyser == null) throw new NullPointerException("analyser");
      if (this._predicate == null && this._question == null) throw new NullPointerException("predicate and question");

      Question q = null;
      // A predicate takes precedence: when one is set, the question text and search fields are
      // ignored and no Question is built.
      if (this._predicate == null) {
        q = new Question.Builder()
                .fields(Fields.asBoostMap(this._fields))
                .question(this._question)
                .analyzerAndCatalog(this._analyser, this._catalog)
                .defaultOperatorOR(this._questionDefaultOperatorOR)
                .supportWildcards(true)
                .build();
        // When the question builder yields no question, the result is an empty query: every field
        // is null, isEmpty() is true, and the filters, ranges and sort collected so far are
        // dropped.
        if (q == null) return new ObvaVikQuery();
      }

      // Create all the filters
      List<Filter> filters = new ArrayList<>();
      // Filters come from HashMap values, so their order in the list is not the order of the add
      // calls. Each field contributes exactly one filter, whatever its number of terms.
      for (StringTermFilter.Builder b : this._stringFilters.values()) {
        filters.add(b.build());
      }
      for (NumericTermFilter.Builder b : this._numericFilters.values()) {
        filters.add(b.build());
      }
      for (DateTermFilter.Builder b : this._dateFilters.values()) {
        filters.add(b.build());
      }

      Sort sort = Sort.RELEVANCE;
      if (this._sort != null && !this._sort.isEmpty()) {
        // Sort fields keep the order in which they were added: the first added is the primary sort
        // key. With none, results are sorted by relevance.
        sort = new Sort(this._sort.toArray(new SortField[0]));
      }

      List<Ranges.Range<?>> ranges;
      if (!this._ranges.isEmpty()) {
        // This copies the ranges so that later addRange calls on this builder do not change
        // queries already built.
        ranges = Collections.unmodifiableList(new ArrayList<>(this._ranges));
      } else {
        ranges = Collections.emptyList();
      }

      return new ObvaVikQuery(this._predicate, this._defaultfield, this._analyser, q, filters, ranges, this._customFilter, this._customFilterAnd, sort);
    }
  }

}
