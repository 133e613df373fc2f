// Stand-in for org.obvavik.flint.lucene.facet.FlexibleIntervalFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.document.DateTools.Resolution;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.flint.lucene.util.Bucket;

/**
 * Counts the documents matching a query with a value of the field in each interval of a fixed length from a start
 * to an end (or, without an end, up to the highest value in the index); keeps the intervals with the highest counts.
 * Intervals include their min (or else their max); the last one includes the end if asked. Computed with the base
 * query and the filters ("flexible"), the filters on the facet's own field are left out.
 */
public abstract class FlexibleIntervalFacet implements Facet {

  /** Most intervals counted. */
  private static final int MAX_INTERVALS = 1000;

  private final String name;

  private final boolean includeMin;

  private final boolean includeLastMax;

  private final @Nullable Resolution resolution;

  private @Nullable Bucket<Interval> values;

  private boolean flexible = false;

  private int totalIntervals = -1;

  FlexibleIntervalFacet(String name, boolean includeMin, boolean includeLastMax, @Nullable Resolution resolution) {
    this.name = name;
    this.includeMin = includeMin;
    this.includeLastMax = includeLastMax;
    this.resolution = resolution;
  }

  /** @return start + i × length, null beyond what the type can hold */
  abstract @Nullable Object bound(int i);

  /** @return the end, null if open */
  abstract @Nullable Object endValue();

  /** @return the highest value of the field in the index, null if none */
  abstract @Nullable Object maxValue(IndexReader reader) throws IOException;

  /** @return the query matching the documents with a value in the interval */
  abstract Query intervalQuery(Interval interval);

  @Override
  public String name() {
    return this.name;
  }

  /** @return the start for display (ISO 8601 for dates) */
  public String formattedStart() {
    return Objects.requireNonNull(FlexibleRangeFacet.Range.formatted(bound(0), this.resolution));
  }

  /** @return the end as indexed (Lucene date string for dates), null if open */
  public @Nullable String end() {
    return FlexibleRangeFacet.Range.raw(endValue(), this.resolution);
  }

  /** @return the end for display (ISO 8601 for dates), null if open */
  public @Nullable String formattedEnd() {
    return FlexibleRangeFacet.Range.formatted(endValue(), this.resolution);
  }

  /** @return the kind of facet: "interval" */
  public String getType() {
    return "interval";
  }

  /** @return whether the last computation left out the filters on this field */
  public boolean isFlexible() {
    return this.flexible;
  }

  /** @return the number of intervals with documents, -1 before computing */
  public int getTotalIntervals() {
    return this.totalIntervals;
  }

  /** @return the intervals with their counts, null before computing */
  public @Nullable Bucket<Interval> getValues() {
    return this.values;
  }

  /** Counts the documents matching the query in each interval and keeps the {@code size} largest. */
  public void compute(IndexSearcher searcher, @Nullable Query base, int size) throws IOException {
    compute(searcher, FlexibleFieldFacet.flexibleBase(base, null, this.name), size, false);
  }

  /** Same, over the base query restricted by the filters that are not on this field. */
  public void compute(IndexSearcher searcher, @Nullable Query base, @Nullable List<Filter> filters, int size) throws IOException {
    compute(searcher, FlexibleFieldFacet.flexibleBase(base, filters, this.name), size, true);
  }

  private void compute(IndexSearcher searcher, Query base, int size, boolean flexible) throws IOException {
    Bucket<Interval> bucket = new Bucket<>(size);
    int total = 0;
    for (Interval interval : intervals(searcher.getIndexReader())) {
      int count = FlexibleFieldFacet.count(searcher, base, intervalQuery(interval));
      if (count > 0) total++;
      bucket.add(interval, count);
    }
    this.values = bucket;
    this.totalIntervals = total;
    this.flexible = flexible;
  }

  private List<Interval> intervals(IndexReader reader) throws IOException {
    List<Interval> intervals = new ArrayList<>();
    Object end = endValue();
    Object last = end != null ? end : maxValue(reader);
    for (int i = 0; last != null && i < MAX_INTERVALS; i++) {
      Object lo = bound(i);
      Object hi = bound(i + 1);
      if (lo == null || compare(lo, last) > 0 || (end != null && compare(lo, end) >= 0)) break;
      if (hi != null && compare(hi, lo) <= 0) break;
      boolean isLast = end != null && (hi == null || compare(hi, end) >= 0);
      intervals.add(new Interval(lo, isLast ? end : hi, this.includeMin, isLast ? this.includeLastMax : !this.includeMin, this.resolution));
      if (isLast) break;
    }
    return intervals;
  }

  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b) {
    if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue());
    return ((Comparable<Object>) a).compareTo(b);
  }

  /** An interval of values (string, number or date); a null max is open. */
  public static final class Interval {

    final Object min;

    final @Nullable Object max;

    final boolean includeMin;

    final boolean includeMax;

    private final @Nullable Resolution resolution;

    Interval(Object min, @Nullable Object max, boolean includeMin, boolean includeMax, @Nullable Resolution resolution) {
      this.min = min;
      this.max = max;
      this.includeMin = includeMin;
      this.includeMax = includeMax;
      this.resolution = resolution;
    }

    /** @return the lower bound as indexed (Lucene date string for dates) */
    public @Nullable String getMin() {
      return FlexibleRangeFacet.Range.raw(this.min, this.resolution);
    }

    /** @return the upper bound as indexed (Lucene date string for dates), null if open */
    public @Nullable String getMax() {
      return FlexibleRangeFacet.Range.raw(this.max, this.resolution);
    }

    /** @return the lower bound for display (ISO 8601 for dates) */
    public @Nullable String getFormattedMin() {
      return FlexibleRangeFacet.Range.formatted(this.min, this.resolution);
    }

    /** @return the upper bound for display (ISO 8601 for dates), null if open */
    public @Nullable String getFormattedMax() {
      return FlexibleRangeFacet.Range.formatted(this.max, this.resolution);
    }

    /** @return whether the lower bound is included */
    public boolean includeMin() {
      return this.includeMin;
    }

    /** @return whether the upper bound is included */
    public boolean includeMax() {
      return this.includeMax;
    }
  }
}
