// Stand-in for org.obvavik.flint.lucene.facet.FlexibleRangeFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DateTools.Resolution;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.flint.lucene.util.Bucket;
import org.obvavik.flint.lucene.util.Dates;

/**
 * Counts the documents matching a query with a value of the field in each range, plus those with values in none
 * (the "other" range); keeps the ranges with the highest counts. Computed with the base query and the filters
 * ("flexible"), the filters on the facet's own field are left out.
 */
public abstract class FlexibleRangeFacet implements Facet {

  private static final Range OTHER = new Range(null, true, null, true, null);

  private final String name;

  private final List<Range> ranges;

  private @Nullable Bucket<Range> values;

  private boolean flexible = false;

  private int totalRanges = -1;

  FlexibleRangeFacet(String name, List<Range> ranges) {
    this.name = name;
    this.ranges = List.copyOf(ranges);
  }

  /** @return the query matching the documents with a value in the range (any value for open bounds) */
  abstract Query rangeQuery(Range range);

  @Override
  public String name() {
    return this.name;
  }

  /** @return the kind of facet: "range" */
  public String getType() {
    return "range";
  }

  /** @return whether the last computation left out the filters on this field */
  public boolean isFlexible() {
    return this.flexible;
  }

  /** @return the number of ranges with documents, -1 before computing */
  public int getTotalRanges() {
    return this.totalRanges;
  }

  /** @return the ranges with their counts, null before computing */
  public @Nullable Bucket<Range> getValues() {
    return this.values;
  }

  /** @return true for the pseudo-range of the documents with values in none of the ranges */
  public static boolean isOther(Range range) {
    return range == OTHER;
  }

  /** Counts the documents matching the query in each range and keeps the {@code size} largest. */
  public void compute(IndexSearcher searcher, @Nullable Query base, int size) throws IOException {
    compute(searcher, FlexibleFieldFacet.flexibleBase(base, null, this.name), size, false);
  }

  /** Same, over the base query restricted by the filters that are not on this field. */
  public void compute(IndexSearcher searcher, @Nullable Query base, @Nullable List<Filter> filters, int size) throws IOException {
    compute(searcher, FlexibleFieldFacet.flexibleBase(base, filters, this.name), size, true);
  }

  private void compute(IndexSearcher searcher, Query base, int size, boolean flexible) throws IOException {
    Bucket<Range> bucket = new Bucket<>(size);
    BooleanQuery.Builder other = new BooleanQuery.Builder().add(base, Occur.FILTER).add(rangeQuery(OTHER), Occur.FILTER);
    int total = 0;
    for (Range range : this.ranges) {
      Query q = rangeQuery(range);
      int count = FlexibleFieldFacet.count(searcher, base, q);
      if (count > 0) total++;
      bucket.add(range, count);
      other.add(q, Occur.MUST_NOT);
    }
    bucket.add(OTHER, searcher.count(other.build()));
    this.values = bucket;
    this.totalRanges = total;
    this.flexible = flexible;
  }

  /** A range of values (string, number or date); a null bound is open. */
  public static final class Range {

    final @Nullable Object min;

    final @Nullable Object max;

    final boolean includeMin;

    final boolean includeMax;

    final @Nullable Resolution resolution;

    Range(@Nullable Object min, boolean includeMin, @Nullable Object max, boolean includeMax, @Nullable Resolution resolution) {
      this.min = min;
      this.max = max;
      this.includeMin = includeMin;
      this.includeMax = includeMax;
      this.resolution = resolution;
    }

    /** A range of strings. */
    public static Range stringRange(@Nullable String min, boolean includeMin, @Nullable String max, boolean includeMax) {
      return new Range(min, includeMin, max, includeMax, null);
    }

    /** A range of numbers. */
    public static Range numericRange(@Nullable Number min, boolean includeMin, @Nullable Number max, boolean includeMax) {
      return new Range(min, includeMin, max, includeMax, null);
    }

    /** A range of dates compared at the resolution. */
    public static Range dateRange(@Nullable Date min, boolean includeMin, @Nullable Date max, boolean includeMax, Resolution resolution) {
      return new Range(min, includeMin, max, includeMax, resolution);
    }

    /** @return the lower bound as indexed (Lucene date string for dates), null if open */
    public @Nullable String getMin() {
      return raw(this.min, this.resolution);
    }

    /** @return the upper bound as indexed (Lucene date string for dates), null if open */
    public @Nullable String getMax() {
      return raw(this.max, this.resolution);
    }

    /** @return the lower bound for display (ISO 8601 for dates), null if open */
    public @Nullable String getFormattedMin() {
      return formatted(this.min, this.resolution);
    }

    /** @return the upper bound for display (ISO 8601 for dates), null if open */
    public @Nullable String getFormattedMax() {
      return formatted(this.max, this.resolution);
    }

    /** @return whether the lower bound is included */
    public boolean includeMin() {
      return this.includeMin;
    }

    /** @return whether the upper bound is included */
    public boolean includeMax() {
      return this.includeMax;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      return o instanceof Range r && Objects.equals(r.min, this.min) && Objects.equals(r.max, this.max)
          && r.includeMin == this.includeMin && r.includeMax == this.includeMax && r.resolution == this.resolution;
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.min, this.max, this.includeMin, this.includeMax, this.resolution);
    }

    static @Nullable String raw(@Nullable Object value, @Nullable Resolution resolution) {
      if (value instanceof Date d) return DateTools.dateToString(d, resolution == null ? Resolution.MILLISECOND : resolution);
      return value == null ? null : value.toString();
    }

    static @Nullable String formatted(@Nullable Object value, @Nullable Resolution resolution) {
      if (value instanceof Date d) return Dates.format(d, resolution == null ? Resolution.MILLISECOND : resolution);
      return value == null ? null : value.toString();
    }
  }
}
