// Stand-in for org.obvavik.flint.lucene.facet.DateIntervalFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.io.IOException;
import java.text.ParseException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.Period;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DateTools.Resolution;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.query.DateParameter;

/** Intervals of a period (calendar) or a duration (time) over a date field (Lucene date strings). */
public final class DateIntervalFacet extends FlexibleIntervalFacet {

  private final OffsetDateTime start;

  private final @Nullable OffsetDateTime end;

  private final @Nullable Period period;

  private final @Nullable Duration duration;

  private final Resolution resolution;

  private DateIntervalFacet(Builder b) {
    super(b.name, b.includeMin, b.includeLastMax, b.resolution);
    this.start = b.start;
    this.end = b.end;
    this.period = b.period;
    this.duration = b.duration;
    this.resolution = b.resolution;
  }

  @Override
  Object bound(int i) {
    OffsetDateTime d = this.period != null ? this.start.plus(this.period.multipliedBy(i))
        : this.duration != null ? this.start.plus(this.duration.multipliedBy(i)) : this.start;
    return Date.from(d.toInstant());
  }

  @Override
  @Nullable Object endValue() {
    return this.end == null ? null : Date.from(this.end.toInstant());
  }

  @Override
  @Nullable Object maxValue(IndexReader reader) throws IOException {
    Terms terms = MultiTerms.getTerms(reader, name());
    BytesRef max = terms == null ? null : terms.getMax();
    try {
      return max == null ? null : DateTools.stringToDate(max.utf8ToString());
    } catch (ParseException ex) {
      return null;
    }
  }

  @Override
  Query intervalQuery(Interval interval) {
    return new DateParameter(name(), (Date) interval.min, (Date) interval.max, interval.includeMin, interval.includeMax, this.resolution, false).toQuery();
  }

  /** Builds a date interval facet (one of period or duration). */
  public static final class Builder {

    private String name = "";

    private boolean includeMin = true;

    private boolean includeLastMax = false;

    private Resolution resolution = Resolution.SECOND;

    private OffsetDateTime start = OffsetDateTime.now();

    private @Nullable OffsetDateTime end;

    private @Nullable Period period;

    private @Nullable Duration duration;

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

    /** @param resolution the resolution dates are compared at (default SECOND) */
    public Builder resolution(Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    /** @param start the start of the first interval */
    public Builder start(OffsetDateTime start) {
      this.start = start;
      return this;
    }

    /** @param end the end of the last interval, null for the latest date in the index */
    public Builder end(@Nullable OffsetDateTime end) {
      this.end = end;
      return this;
    }

    /** @param period the length of an interval as a calendar period, or null */
    public Builder intervalDate(@Nullable Period period) {
      this.period = period;
      return this;
    }

    /** @param duration the length of an interval as a duration, or null */
    public Builder intervalTime(@Nullable Duration duration) {
      this.duration = duration;
      return this;
    }

    /** @return the facet */
    public DateIntervalFacet build() {
      return new DateIntervalFacet(this);
    }
  }
}
