// Stand-in for org.obvavik.flint.lucene.query.DateParameter (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DateTools.Resolution;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.util.Dates;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A date range; a null bound is open. Dates indexed as Lucene date strings are compared at the given resolution
 * whatever the resolution they were indexed at: an included bound takes in its whole unit (e.g. the whole day), an
 * excluded one leaves it out. Numeric dates (long points) are compared as exact epoch milliseconds.
 */
public final class DateParameter implements SearchParameter {

  private final String field;

  private final @Nullable Date from;

  private final @Nullable Date to;

  private final boolean includeMin;

  private final boolean includeMax;

  private final Resolution resolution;

  private final boolean numeric;

  /**
   * @param field      the field
   * @param from       the lower bound, null for none
   * @param to         the upper bound, null for none
   * @param includeMin whether the lower bound is included
   * @param includeMax whether the upper bound is included
   * @param resolution the resolution of the comparison
   * @param numeric    whether the field holds epoch milliseconds as long points rather than date strings
   */
  public DateParameter(String field, @Nullable Date from, @Nullable Date to, boolean includeMin, boolean includeMax, Resolution resolution, boolean numeric) {
    this.field = field;
    this.from = from;
    this.to = to;
    this.includeMin = includeMin;
    this.includeMax = includeMax;
    this.resolution = resolution;
    this.numeric = numeric;
  }

  @Override
  public Query toQuery() {
    if (this.numeric) {
      long lo = this.from == null ? Long.MIN_VALUE : this.from.getTime() + (this.includeMin ? 0 : 1);
      long hi = this.to == null ? Long.MAX_VALUE : this.to.getTime() - (this.includeMax ? 0 : 1);
      return LongPoint.newRangeQuery(this.field, lo, hi);
    }
    return new TermRangeQuery(this.field, bound(this.from, !this.includeMin), bound(this.to, this.includeMax), this.includeMin, this.includeMax);
  }

  /** The date string at the resolution; followed by the highest character to stand for the end of its unit. */
  private @Nullable BytesRef bound(@Nullable Date date, boolean endOfUnit) {
    if (date == null) return null;
    String s = DateTools.dateToString(date, this.resolution);
    return new BytesRef(endOfUnit ? s + Character.MAX_VALUE : s);
  }

  @Override
  public boolean isEmpty() {
    return this.from == null && this.to == null;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("range");
    xml.attribute("field", this.field);
    xml.attribute("type", "date");
    if (this.from != null) {
      xml.attribute("min", Dates.format(this.from, this.resolution));
      xml.attribute("min-included", Boolean.toString(this.includeMin));
    }
    if (this.to != null) {
      xml.attribute("max", Dates.format(this.to, this.resolution));
      xml.attribute("max-included", Boolean.toString(this.includeMax));
    }
    xml.closeElement();
  }
}
