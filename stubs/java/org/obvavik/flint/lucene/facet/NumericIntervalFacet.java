// Stand-in for org.obvavik.flint.lucene.facet.NumericIntervalFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.io.IOException;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.FlintField.NumericType;
import org.obvavik.flint.lucene.query.NumericRange;

/** Intervals over a numeric field (points). */
public final class NumericIntervalFacet extends FlexibleIntervalFacet {

  private final Number start;

  private final @Nullable Number end;

  private final Number length;

  private final NumericType type;

  private NumericIntervalFacet(Builder b) {
    super(b.name, b.includeMin, b.includeLastMax, null);
    this.start = b.start;
    this.end = b.end;
    this.length = b.length;
    this.type = b.type;
  }

  @Override
  Object bound(int i) {
    if (this.type == NumericType.INT || this.type == NumericType.LONG) return this.start.longValue() + i * this.length.longValue();
    double value = this.start.doubleValue() + i * this.length.doubleValue();
    return this.type == NumericType.FLOAT ? (Object) (float) value : (Object) value;
  }

  @Override
  @Nullable Object endValue() {
    return this.end;
  }

  @Override
  @Nullable Object maxValue(IndexReader reader) throws IOException {
    byte[] max = PointValues.getMaxPackedValue(reader, name());
    if (max == null) return null;
    return switch (this.type) {
      case INT -> IntPoint.decodeDimension(max, 0);
      case LONG -> LongPoint.decodeDimension(max, 0);
      case FLOAT -> FloatPoint.decodeDimension(max, 0);
      default -> DoublePoint.decodeDimension(max, 0);
    };
  }

  @Override
  Query intervalQuery(Interval interval) {
    return NumericRange.newRange(name(), this.type, (Number) interval.min, (Number) interval.max, interval.includeMin, interval.includeMax).toQuery();
  }

  /** Builds a numeric interval facet. */
  public static final class Builder {

    private String name = "";

    private boolean includeMin = true;

    private boolean includeLastMax = false;

    private Number start = 0L;

    private @Nullable Number end;

    private Number length = 1L;

    private NumericType type = NumericType.LONG;

    /** @param name the field */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /** @param include whether the last interval includes the end */
    public Builder includeLastMax(boolean include) {
      this.includeLastMax = include;
      return this;
    }

    /** @param include whether intervals include their min (else their max) */
    public Builder includeMin(boolean include) {
      this.includeMin = include;
      return this;
    }

    /** @param start the start of the first interval */
    public Builder start(Number start) {
      this.start = start;
      return this;
    }

    /** @param end the end of the last interval, null for the highest value in the index */
    public Builder end(@Nullable Number end) {
      this.end = end;
      return this;
    }

    /** @param length the length of an interval */
    public Builder intervalLength(Number length) {
      this.length = length;
      return this;
    }

    /** @param type the numeric type of the field (default LONG) */
    public Builder numeric(NumericType type) {
      this.type = type;
      return this;
    }

    /** @return the facet */
    public NumericIntervalFacet build() {
      return new NumericIntervalFacet(this);
    }
  }
}
