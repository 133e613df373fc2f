// Stand-in for org.obvavik.flint.lucene.facet.StringRangeFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;

/** Ranges over the terms of a string field (term order). */
public final class StringRangeFacet extends FlexibleRangeFacet {

  private StringRangeFacet(String name, List<Range> ranges) {
    super(name, ranges);
  }

  @Override
  Query rangeQuery(Range range) {
    return TermRangeQuery.newStringRange(name(), range.getMin(), range.getMax(), range.includeMin, range.includeMax);
  }

  /** Builds a string range facet. */
  public static final class Builder {

    private String name = "";

    private final List<Range> ranges = new ArrayList<>();

    /** @param name the field */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /** Adds a range. */
    public Builder addRange(Range range) {
      this.ranges.add(range);
      return this;
    }

    /** @return the facet */
    public StringRangeFacet build() {
      return new StringRangeFacet(this.name, this.ranges);
    }
  }
}
