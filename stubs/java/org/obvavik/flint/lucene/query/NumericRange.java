// Stand-in for org.obvavik.flint.lucene.query.NumericRange (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.FlintField.NumericType;
import org.obvavik.xmlwriter.XMLWriter;

/** A range over a numeric field indexed as points; a null bound is open. */
public final class NumericRange implements SearchParameter {

  private final String field;

  private final NumericType type;

  private final @Nullable Number min;

  private final @Nullable Number max;

  private final boolean includeMin;

  private final boolean includeMax;

  private NumericRange(String field, NumericType type, @Nullable Number min, @Nullable Number max, boolean includeMin, boolean includeMax) {
    this.field = field;
    this.type = type;
    this.min = min;
    this.max = max;
    this.includeMin = includeMin;
    this.includeMax = includeMax;
  }

  /** A range over a field of the given type; the bounds are converted to that type. */
  public static NumericRange newRange(String field, NumericType type, @Nullable Number min, @Nullable Number max, boolean includeMin, boolean includeMax) {
    return new NumericRange(field, type, min, max, includeMin, includeMax);
  }

  /** A range over an int field. */
  public static NumericRange newIntRange(String field, @Nullable Integer min, @Nullable Integer max, boolean includeMin, boolean includeMax) {
    return newRange(field, NumericType.INT, min, max, includeMin, includeMax);
  }

  /** A range over a long field. */
  public static NumericRange newLongRange(String field, @Nullable Long min, @Nullable Long max, boolean includeMin, boolean includeMax) {
    return newRange(field, NumericType.LONG, min, max, includeMin, includeMax);
  }

  /** A range over a float field. */
  public static NumericRange newFloatRange(String field, @Nullable Float min, @Nullable Float max, boolean includeMin, boolean includeMax) {
    return newRange(field, NumericType.FLOAT, min, max, includeMin, includeMax);
  }

  /** A range over a double field. */
  public static NumericRange newDoubleRange(String field, @Nullable Double min, @Nullable Double max, boolean includeMin, boolean includeMax) {
    return newRange(field, NumericType.DOUBLE, min, max, includeMin, includeMax);
  }

  @Override
  public Query toQuery() {
    Number lo = this.min;
    Number hi = this.max;
    return switch (this.type) {
      case INT -> IntPoint.newRangeQuery(this.field,
          lo == null ? Integer.MIN_VALUE : this.includeMin ? lo.intValue() : lo.intValue() + 1,
          hi == null ? Integer.MAX_VALUE : this.includeMax ? hi.intValue() : hi.intValue() - 1);
      case LONG -> LongPoint.newRangeQuery(this.field,
          lo == null ? Long.MIN_VALUE : this.includeMin ? lo.longValue() : lo.longValue() + 1,
          hi == null ? Long.MAX_VALUE : this.includeMax ? hi.longValue() : hi.longValue() - 1);
      case FLOAT -> FloatPoint.newRangeQuery(this.field,
          lo == null ? Float.NEGATIVE_INFINITY : this.includeMin ? lo.floatValue() : Math.nextUp(lo.floatValue()),
          hi == null ? Float.POSITIVE_INFINITY : this.includeMax ? hi.floatValue() : Math.nextDown(hi.floatValue()));
      default -> DoublePoint.newRangeQuery(this.field,
          lo == null ? Double.NEGATIVE_INFINITY : this.includeMin ? lo.doubleValue() : Math.nextUp(lo.doubleValue()),
          hi == null ? Double.POSITIVE_INFINITY : this.includeMax ? hi.doubleValue() : Math.nextDown(hi.doubleValue()));
    };
  }

  @Override
  public boolean isEmpty() {
    return this.min == null && this.max == null;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("range");
    xml.attribute("field", this.field);
    xml.attribute("type", this.type.name().toLowerCase(Locale.ROOT));
    if (this.min != null) {
      xml.attribute("min", this.min.toString());
      xml.attribute("min-included", Boolean.toString(this.includeMin));
    }
    if (this.max != null) {
      xml.attribute("max", this.max.toString());
      xml.attribute("max-included", Boolean.toString(this.includeMax));
    }
    xml.closeElement();
  }
}
