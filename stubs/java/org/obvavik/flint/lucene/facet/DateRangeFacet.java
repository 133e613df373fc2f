// Stand-in for org.obvavik.flint.lucene.facet.DateRangeFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools.Resolution;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.obvavik.flint.lucene.query.DateParameter;

/** Ranges over a date field (Lucene date strings), compared at the range's resolution or the facet's. */
public final class DateRangeFacet extends FlexibleRangeFacet {

  private final Resolution resolution;

  private DateRangeFacet(String name, Resolution resolution, List<Range> ranges) {
    super(name, ranges);
    this.resolution = resolution;
  }

  @Override
  Query rangeQuery(Range range) {
    if (!(range.min == null || range.min instanceof Date) || !(range.max == null || range.max instanceof Date)) {
      // bounds given as they are indexed (e.g. yyyyMMddHHmmss), as a range filter takes them
      return TermRangeQuery.newStringRange(name(), range.getMin(), range.getMax(), range.includeMin, range.includeMax);
    }
    Resolution res = range.resolution != null ? range.resolution : this.resolution;
    return new DateParameter(name(), (Date) range.min, (Date) range.max, range.includeMin, range.includeMax, res, false).toQuery();
  }

  /** Builds a date range facet. */
  public static final class Builder {

    private String name = "";

    private Resolution resolution = Resolution.MILLISECOND;

    private final List<Range> ranges = new ArrayList<>();

    /** @param name the field */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /** @param resolution the resolution of the field */
    public Builder resolution(Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    /** Adds a range (of dates). */
    public Builder addRange(Range range) {
      this.ranges.add(range);
      return this;
    }

    /** @return the facet */
    public DateRangeFacet build() {
      return new DateRangeFacet(this.name, this.resolution, this.ranges);
    }
  }
}
