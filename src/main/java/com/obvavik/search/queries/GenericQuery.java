/*
 * Combines a parsed question, a type filter, facet values and ranges into one Lucene query, paired
 * with a sort, and can write the whole as XML. The Builder collects raw inputs and asks
 * IndexMaster to parse the question text. It also turns the from/to dates and min/max sizes into
 * ranges on fixed fields, then passes unmodifiable copies to the private constructor. The
 * constructor computes the combined query once, so isEmpty and toQuery only read the stored
 * result. newGenericQuery reuses the types, facets, ranges and sort with a different question.
 */
package com.obvavik.search.queries;

import com.obvavik.common.util.GenericBuilder;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.Ranges.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.query.AnyTermParameter;
import org.obvavik.flint.lucene.query.FacetParameter;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of a simple query.
 *
 */
public final class GenericQuery implements SearchQuery {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenericQuery.class);

  private final Question question;

  private final AnyTermParameter   types;

  private final List<FacetParameter> facets;

  private final List<Range<?>> ranges;

  private final Sort sort;

  /**
   * Computed once in the constructor; null when the question, types, facets and ranges all add
   * nothing, and isEmpty reports exactly that.
   */
  private final @Nullable Query query;

  private GenericQuery(Question question, AnyTermParameter types,
              List<FacetParameter> facets, List<Range<?>> ranges, Sort sort) {
    this.question = Objects.requireNonNull(question, "The question is required");
    this.types = Objects.requireNonNull(types, "The types are required");
    this.facets = Objects.requireNonNull(facets, "The facets required");
    this.sort = Objects.requireNonNull(sort, "The sort is required");
    // Unlike the other arguments, ranges is not null-checked; the static toQuery treats a null
    // list as having no ranges.
    this.ranges = ranges;
    this.query = toQuery(this.question, this.types, this.facets, ranges);
  }

  public Question question() {
    return this.question;
  }

  public Sort getSort() {
    return this.sort;
  }

  @Override
  public boolean isEmpty() {
    return this.query == null;
  }

  @Override
  public @Nullable Query toQuery() {
    return this.query;
  }

  /**
   * Keeps this query's types, facets, ranges and sort but recomputes the combined query from the
   * new question.
   */
  public GenericQuery newGenericQuery(Question question) {
    return new GenericQuery(question, this.types, this.facets, this.ranges, this.sort);
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("generic-query", true);
    xml.attribute("empty", Boolean.toString(this.isEmpty()));
    // An empty query writes only the empty attribute inside the generic-query element.
    if (!this.isEmpty()) {
      xml.attribute("query", this.query.toString());

      if (this.question != null)
        this.question.toXML(xml);

      if (this.types != null)
        this.types.toXML(xml);

      for (FacetParameter f : this.facets) {
        f.toXML(xml);
      }

      Ranges.toXML(this.ranges, xml);

      // Sort.RELEVANCE is compared by identity; build uses that constant whenever no sort field
      // was added, so any other sort lists its fields.
      xml.openElement("sort", this.sort != Sort.RELEVANCE);
      if (this.sort == Sort.RELEVANCE) {
        xml.attribute("by", "relevance");
      } else {
        xml.attribute("by", "fields");
        for (SortField sf : this.sort.getSort()) {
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

  /**
   * Builds the question query first, ANDs the type filter onto it, then ANDs one BooleanQuery in
   * which every facet and range is a MUST clause. For example, text plus one type and nothing else
   * gives and(question, types), while a single facet alone gives just a boolean query with one
   * MUST clause. Returns null when no part applies.
   */
  private static @Nullable Query toQuery(Question question, AnyTermParameter types,
      List<FacetParameter> facets, List<Range<?>> ranges) {
    Query query = null;

    // Check the question
    // TODO Deal with stop words?
    if (!question.isEmpty()) {
      query = question.toQuery();
    }

    // Filter by types the question
    if (!types.isEmpty()) {
      Query hasType = types.toQuery();
      // A part is ANDed only when an earlier part exists, so a lone filter becomes the whole query
      // instead of a conjunction with nothing.
      query = query != null ? Queries.and(query, hasType) : hasType;
    }

    // Add the facets?
    if (!facets.isEmpty() || ranges != null && !ranges.isEmpty()) {
      // Facets and ranges are grouped into one boolean query of required clauses before joining
      // the rest.
      BooleanQuery.Builder fq = new BooleanQuery.Builder();
      for (FacetParameter f : facets) {
        fq.add(f.toQuery(), BooleanClause.Occur.MUST);
      }
      if (ranges != null && !ranges.isEmpty()) {
        for (Range<?> range : ranges) {
          fq.add(range.toParameter().toQuery(), BooleanClause.Occur.MUST);
        }
      }
      query = query != null ? Queries.and(query, fq.build()) : fq.build();
    }
    return query;
  }

  /**
   * Collects inputs across calls; from/to and min/max are consumed by build, while the range list
   * keeps everything added to it, so later builds include those ranges again.
   */
  public static final class Builder implements GenericBuilder<GenericQuery> {

    /**
     * Field names used for the type terms, the last-modified date range and the size range that
     * build creates.
     */
    static final String TYPE_FIELD = "pstype";

    public static final String LASTMODIFIED_FIELD = "psmodifieddate";

    static final String SIZE_FIELD = "pssize";

    private @Nullable String question = null;

    private final List<Range<?>> ranges = new ArrayList<>();

    private final List<Term> types = new ArrayList<>();

    private final List<String> fields = new ArrayList<>();

    private @Nullable List<FacetParameter> facets = null;

    private @Nullable Group group;

    private Database db;

    private @Nullable List<SortField> sort = null;

    private @Nullable Date from = null;

    private @Nullable Date to = null;

    private @Nullable Integer minSize = null;

    private @Nullable Integer maxSize = null;

    public Builder question(String question) {
      this.question = question;
      return this;
    }

    public Builder addRange(@Nullable Range<?> range) {
      if (range != null) this.ranges.add(range);
      return this;
    }

    /**
     * Null or empty types are logged and skipped; any other value becomes a term on the type
     * field, and build wraps all of them in one AnyTermParameter.
     */
    public Builder addType(@Nullable String type) {
      if (type == null || type.isEmpty()) {
        LOGGER.info("Attempted to add empty type - ignored");
      } else {
        Term t = new Term(TYPE_FIELD, type);
        this.types.add(t);
      }
      return this;
    }

    public Builder from(Date from) {
      this.from = from;
      return this;
    }

    public Builder to(Date to) {
      this.to = to;
      return this;
    }
    public Builder minSize(Integer min) {
      this.minSize = min;
      return this;
    }

    public Builder maxSize(Integer max) {
      this.maxSize = max;
      return this;
    }

    /**
     * Names rejected by Fields.isValidName are skipped without notice; the list is created lazily,
     * and its order becomes the order of the Lucene sort criteria.
     */
    public Builder addSetSortField(String field, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this.sort == null)
          this.sort = new ArrayList<>();
        this.sort.add(new SortedSetSortField(field, reverse));
      }
      return this;
    }

    public Builder addSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this.sort == null)
          this.sort = new ArrayList<>();
          this.sort.add(new SortField(field, type, reverse));
      }
      return this;
    }

    public Builder addNumericSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this.sort == null)
          this.sort = new ArrayList<>();
          this.sort.add(new SortedNumericSortField(field, type, reverse));
      }
      return this;
    }

    public Builder addSearchField(String field) {
      this.fields.add(field);
      return this;
    }

    /**
     * The facet list is created on the first call even when the parameter turns out empty, and a
     * FacetParameter that reports isEmpty is dropped.
     */
    public Builder addFieldFacet(Facet facet, String value) {
      if (this.facets == null)
        this.facets = new ArrayList<>();
      FacetParameter fp = new FacetParameter(facet, value);
      if (!fp.isEmpty())
        this.facets.add(fp);
      return this;
    }

    /**
     * Returns void rather than the Builder, so it cannot be chained.
     */
    public void resetFieldFacets() {
      if (this.facets != null)
        this.facets.clear();
    }

    public Builder group(Group group) {
      this.group = group;
      return this;
    }

    public Builder database(Database db) {
      this.db = db;
      return this;
    }

    /**
     * @return A new generic query
     */
    @Override
    public GenericQuery build() {
      IndexMaster master = IndexMaster.getInstance();
      String q = this.question != null ? this.question: "";
      LOGGER.debug("Parsing question: {}", q);
      // The question is parsed here against the database, group and search fields; a question that
      // was never set is parsed as an empty string.
      Question question = master.newQuestion(this.db, this.group, this.fields, q);
      AnyTermParameter types = !this.types.isEmpty() ? new AnyTermParameter(this.types) : AnyTermParameter.empty();
      List<FacetParameter> facets;
      if (this.facets == null || this.facets.isEmpty()) {
        facets = Collections.emptyList();
      } else {
        // Copied into an unmodifiable list so later builder calls cannot change a built query.
        facets = Collections.unmodifiableList(new ArrayList<>(this.facets));
      }

      // With no valid sort field added, results are ordered by relevance.
      Sort sort = Sort.RELEVANCE;
      if (this.sort != null && !this.sort.isEmpty()) {
        sort = new Sort(this.sort.toArray(new SortField[this.sort.size()]));
      }

      // Check date
      if (this.from != null || this.to != null) {
        // Both bounds are inclusive at minute resolution, and either date may be null for an open
        // side. The dates are cleared, but the range stays in this.ranges, so a later build keeps
        // it and a new from/to appends a second date range.
        this.ranges.add(new Ranges.DateRange(LASTMODIFIED_FIELD, this.from, this.to, true, true, false, DateTools.Resolution.MINUTE));
        this.from = null;
        this.to = null;
      }

      if (this.minSize != null || this.maxSize != null) {
        // Same pattern for size: inclusive bounds, either side may be null, and the values are
        // cleared once the range is added.
        this.ranges.add(new Ranges.NumberRange(SIZE_FIELD, this.minSize, this.maxSize, true, true));
        this.minSize = null;
        this.maxSize = null;
      }

      // Mutable..
      List<Range<?>> ranges;
      // this.ranges is final and initialised, so the null test never holds; only emptiness decides
      // here.
      if (this.ranges == null || this.ranges.isEmpty()) {
        ranges = Collections.emptyList();
      } else {
        ranges = Collections.unmodifiableList(new ArrayList<>(this.ranges));
      }

      return new GenericQuery(question, types, facets, ranges, sort);
    }
  }
}
