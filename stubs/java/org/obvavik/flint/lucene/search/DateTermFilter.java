// Stand-in for org.obvavik.flint.lucene.search.DateTermFilter (the maker's indexing library).
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DateTools.Resolution;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.util.Dates;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Filters on dates of a field indexed as Lucene date strings: a date matches every indexed value within the same
 * unit of the resolution (prefix of the date string), combined as in {@link StringTermFilter}. Dates are in UTC.
 */
public final class DateTermFilter implements Filter {

  private final String name;

  private final Resolution resolution;

  private final Map<OffsetDateTime, Occur> terms;

  private DateTermFilter(String name, Resolution resolution, Map<OffsetDateTime, Occur> terms) {
    this.name = name;
    this.resolution = resolution;
    this.terms = Collections.unmodifiableMap(new LinkedHashMap<>(terms));
  }

  @Override
  public String name() {
    return this.name;
  }

  /** @return each date (UTC) with its occurrence */
  public Map<OffsetDateTime, Occur> terms() {
    return this.terms;
  }

  /** @return the resolution the dates are compared at */
  public Resolution getResolution() {
    return this.resolution;
  }

  @Override
  public @Nullable Query filterQuery(@Nullable Query base) {
    List<BooleanClause> clauses = new ArrayList<>();
    this.terms.forEach((d, o) -> clauses.add(new BooleanClause(new PrefixQuery(new Term(this.name, Dates.toString(d, this.resolution))), o)));
    return StringTermFilter.apply(base, clauses);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    Map<String, Occur> dates = new LinkedHashMap<>();
    this.terms.forEach((d, o) -> dates.put(Dates.format(d, this.resolution), o));
    StringTermFilter.toXML(xml, this.name, "date", dates);
  }

  /**
   * Builds a date term filter. Without a resolution, the coarsest one from DAY that keeps every date exact is used
   * (a date at midnight filters the whole day).
   */
  public static final class Builder {

    private String name = "";

    private @Nullable Resolution resolution;

    private final Map<OffsetDateTime, Occur> terms = new LinkedHashMap<>();

    /** @param field the field to filter on */
    public Builder name(String field) {
      this.name = field;
      return this;
    }

    /** @param resolution the resolution the dates are compared at */
    public Builder resolution(@Nullable Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    /** Adds a date with its occurrence (null dates are ignored). */
    public Builder addDate(@Nullable Date date, Occur occur) {
      if (date != null) this.terms.put(date.toInstant().atOffset(ZoneOffset.UTC), occur);
      return this;
    }

    /** @return the filter */
    public DateTermFilter build() {
      Resolution res = this.resolution;
      for (int i = Resolution.DAY.ordinal(); res == null; i++) {
        Resolution r = Resolution.values()[i];
        if (r == Resolution.MILLISECOND || this.terms.keySet().stream().allMatch(d -> round(d, r) == d.toInstant().toEpochMilli())) res = r;
      }
      return new DateTermFilter(this.name, res, this.terms);
    }

    private static long round(OffsetDateTime d, Resolution r) {
      return DateTools.round(d.toInstant().toEpochMilli(), r);
    }
  }
}
