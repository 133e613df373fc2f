// Stand-in for org.obvavik.flint.lucene.facet.NumericRangeFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;
import org.obvavik.flint.indexing.FlintField.NumericType;
import org.obvavik.flint.lucene.query.NumericRange;

/** Ranges over a numeric field (points). */
public final class NumericRangeFacet extends FlexibleRangeFacet {

  private final NumericType type;

  private NumericRangeFacet(String name, NumericType type, List<Range> ranges) {
    super(name, ranges);
    this.type = type;
  }

  @Override
  Query rangeQuery(Range range) {
    return NumericRange.newRange(name(), this.type, (Number) range.min, (Number) range.max, range.includeMin, range.includeMax).toQuery();
  }

  /** Builds a numeric range facet. */
  public static final class Builder {

    private String name = "";

    private NumericType type = NumericType.DOUBLE;

    private final List<Range> ranges = new ArrayList<>();

    /** @param name the field */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /** @param type the numeric type of the field (default DOUBLE) */
    public Builder numeric(NumericType type) {
      this.type = type;
      return this;
    }

    /** Adds a range (of numbers). */
    public Builder addRange(Range range) {
      this.ranges.add(range);
      return this;
    }

    /** @return the facet */
    public NumericRangeFacet build() {
      return new NumericRangeFacet(this.name, this.type, this.ranges);
    }
  }
}
