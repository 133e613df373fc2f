/*
 * Parses expressions of the form field:[start;end|length], where [ or { marks an inclusive or
 * exclusive lower bound and ] or } the upper one, into Interval objects that build flexible
 * interval facets. createInterval checks the syntax first. Given a catalog, it uses the field's
 * numeric type or date resolution; otherwise it tries a date, then a number, then a string
 * interval, in that order. Each Interval subclass keeps its bounds and inclusion flags, maps them
 * onto the matching facet builder, and prints itself back in the same notation.
 */
package com.obvavik.search.queries;

import com.obvavik.common.util.Strings;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools.Resolution;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField.NumericType;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.facet.DateIntervalFacet;
import org.obvavik.flint.lucene.facet.FlexibleIntervalFacet;
import org.obvavik.flint.lucene.facet.NumericIntervalFacet;
import org.obvavik.flint.lucene.facet.StringIntervalFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Intervals {

  private static final Logger LOGGER = LoggerFactory.getLogger(Intervals.class);

  // Field:[start; end|length]
  private static final Pattern INTERVAL_PATTERN = Pattern.compile("(.+):(\\[|\\{)(.{1,500})(\\]|\\})");

  private static final String NUMBER_PATTERN = "\\d+";

  private static final String FLOAT_PATTERN = "\\d+\\.\\d+";

  private Intervals() {
    // Prevent instantiation
  }

  public static boolean isInterval(String string) {
    return isInterval(string, null);
  }

  public static boolean isInterval(String string, @Nullable Catalog catalog) {
    return createInterval(string, catalog) != null;
  }

  public static @Nullable Interval createInterval(@Nullable String string, @Nullable Catalog catalog) {
    if (string == null) return null;

    Matcher matcher = INTERVAL_PATTERN.matcher(string);
    if (!matcher.matches()) return null;

    // Get field
    String field = matcher.group(1);

    // Start of range included?
    boolean includeMin = "[".equals(matcher.group(2));

    // End of range included?
    boolean includeMax = "]".equals(matcher.group(4));

    // Split left and right sides of interval
    String[] rangeAndInterval = Strings.split(matcher.group(3), '|', '\\', false);
    // The body must split on '|' into exactly two pieces, the range and the interval length.
    if (rangeAndInterval == null || rangeAndInterval.length != 2) return null;

    // Get interval and check that is valid
    String interval = rangeAndInterval[1];
    // An empty length, the literal "0" or a leading minus sign is rejected before any type is
    // tried.
    if (interval.isEmpty() || interval.equals("0") || interval.charAt(0) == '-') return null;

    // Split start and end of the range
    String[] startAndEnd = Strings.split(rangeAndInterval[0], ';', '\\');
    if (startAndEnd == null || startAndEnd.length < 1 || startAndEnd.length > 2) return null;

    String start = startAndEnd[0];
    // Without a ';' the end is null, giving an open-ended interval.
    String end = startAndEnd.length == 2? startAndEnd[1] : null;

    // Test values
    if (start.isEmpty() && end == null) return null;

    // They should be different
    if (start.equals(end)) return null;

    // Are we using catalog?
    if (catalog != null)
      return createCatalogInterval(catalog, field, start, end, interval, includeMin, includeMax);

    // Do the values look like date?
    return createFallbackInterval(field, start, end, interval, includeMin, includeMax);
  }

  /**
   * A numeric type in the catalog takes precedence over a date resolution; if the catalog knows
   * neither, it falls back to guessing from the values.
   */
  private static @Nullable Interval createCatalogInterval(Catalog catalog, String field,
      String start, String end, String interval, boolean includeMin, boolean includeMax) {

    // Numeric type?
    NumericType num = catalog.getNumericType(field);

    // Found one?
    if (num != null)
      return createNumberInterval(field, start, end, interval, includeMin, includeMax, num);

    // Resolution?
    Resolution res = LuceneUtils.toResolution(catalog.getResolution(field));
    if (res != null)
      return createDateInterval(field, start, end, interval, includeMin, includeMax, res);

    // Assume number / date
    return createFallbackInterval(field, start, end, interval, includeMin, includeMax);

  }


  /**
   * Tries a date, then a number, then a string interval. For "name:[a;m|2]", date and number
   * parsing fail, "a" sorts before "m" and 2 parses as an int, so a StringInterval results.
   */
  private static @Nullable Interval createFallbackInterval(String field,
      String start, @Nullable String end, String interval, boolean includeMin, boolean includeMax) {
    // Try date
    Interval dateInterval = createDateInterval(field, start, end, interval, includeMin, includeMax, null);
    if (dateInterval != null) return dateInterval;

    // Number?
    Interval numberInterval = createNumberInterval(field, start, end, interval, includeMin, includeMax, null);
    if (numberInterval != null) return numberInterval;

    // Checks before String interval
    if (end != null && start.compareTo(end) >= 0) return null;

    // String interval
    int length;
    // A string interval needs an integer step length; a decimal length such as "1.5" fails here
    // and logs an error.
    try {
      length = Integer.parseInt(interval);
    } catch (NumberFormatException ex) {
      LOGGER.error("Invalid interval length {}", interval);
      return null;
    }

    return new StringInterval(field, start, end, length, includeMin, includeMax);
  }

  private static @Nullable DateInterval createDateInterval(String field,
      String start, @Nullable String end, String interval, boolean includeMin, boolean includeMax,
      @Nullable Resolution resolution) {

    // Start/end
    OffsetDateTime startDate, endDate = null;

    // Start
    try {
      // Both bounds must be ISO-8601 offset date-times; any parse failure means this is not a date
      // interval.
      startDate = OffsetDateTime.parse(start);
      if (end != null) {
        endDate = OffsetDateTime.parse(end);
      }
    } catch (DateTimeParseException ex) {
      return null;
    }

    // Period/Duration
    Period period = null;
    Duration duration;

    // Duration
    try {
      // The length gets a "P" prefix and is upper-cased, so "t2h" becomes the Duration PT2H and
      // "1d" the Duration P1D. "1m" fails as a Duration and becomes a one-month Period below;
      // exactly one of period and duration ends up non-null.
      duration = Duration.parse("P" + interval.toUpperCase());
    } catch (DateTimeParseException ex) {
      duration = null;
    }

    // Period
    if (duration == null) {
      try {
        period = Period.parse("P" + interval.toUpperCase());
      } catch (DateTimeParseException ex) {
        return null;
      }
    }

    // With no resolution from the catalog, seconds are used.
    return new DateInterval(field, startDate, endDate, period, duration, includeMin, includeMax,
        resolution == null? Resolution.SECOND : resolution);
  }

  /**
   * Needs both bounds, so open-ended ranges are never numeric. If any value has a decimal point,
   * the others are promoted to float; otherwise all three must be integers. "[0;100|10]" gives
   * longs 0, 100 and 10. "[0;1|0.25]" gives floats 0.0, 1.0 and 0.25. The patterns accept only
   * unsigned digits, so a negative bound yields null.
   */
  private static @Nullable NumberInterval createNumberInterval(String field,
      @Nullable String start, @Nullable String end, @Nullable String interval,
      boolean includeMin, boolean includeMax, @Nullable NumericType num) {

    // Test for nulls
    if (start == null || start.isEmpty() ||
        end == null || end.isEmpty() ||
        interval == null || interval.isEmpty())
      return null;

    // Check for floats
    Float from = null;
    Float to = null;
    Float length = null;

    // FLOAT_PATTERN needs digits on both sides of the dot, so "1." or ".5" fails here and also
    // fails the integer pattern.
    if (start.matches(FLOAT_PATTERN))
      from = Float.parseFloat(start);
    if (end.matches(FLOAT_PATTERN))
      to = Float.parseFloat(end);
    if (interval.matches(FLOAT_PATTERN))
      length = Float.parseFloat(interval);

    // Numbers?
    if (from == null && to == null && length == null) {

      // Check for Longs otherwise
      Long fromLong = null;
      Long toLong = null;
      Long lengthLong = null;
      if (start.matches(NUMBER_PATTERN))
        fromLong = Long.parseLong(start);
      if (end.matches(NUMBER_PATTERN))
        toLong = Long.parseLong(end);
      if (interval.matches(NUMBER_PATTERN))
        lengthLong = Long.parseLong(interval);

      // Create long interval?
      if (fromLong != null && toLong != null && lengthLong != null && fromLong < toLong)
        return new NumberInterval(field, fromLong, toLong, lengthLong, includeMin, includeMax, num != null? num : NumericType.LONG);

      return null;
    }

    // Float numeric type required (or no type known)
    if (num == null || num == NumericType.FLOAT || num == NumericType.DOUBLE) {
      if (from == null && start.matches(NUMBER_PATTERN))
        from = Float.parseFloat(start);

      if (to == null && end.matches(NUMBER_PATTERN))
        to = Float.parseFloat(end);

      if (length == null && interval.matches(NUMBER_PATTERN))
        length = Float.parseFloat(interval);
    } else {
      LOGGER.warn("Wrong numeric type float for interval");
      return null;
    }

    // All values required and start must be before end
    if (from == null || to == null || length == null || from >= to)
      return null;

    return new NumberInterval(field, from, to, length, includeMin, includeMax, num != null? num : NumericType.FLOAT);
  }

  /**
   * Base type holding the field name; each subclass turns its bounds into the matching facet.
   */
  public static abstract class Interval {

    protected final String field;

    protected Interval(String field) {
      this.field = field;
    }

    public abstract FlexibleIntervalFacet toFacet();

  }

  public static class StringInterval extends Interval {

    private final String start;

    private final @Nullable String end;

    private final int length;

    private final boolean withMin;

    private final boolean withMax;

    public StringInterval(String field, String start, @Nullable String end, int length, boolean includeStart, boolean includeEnd) {
      super(field);
      this.start = start;
      this.end = end;
      this.length = length;
      this.withMin = includeStart;
      this.withMax = includeEnd;
    }

    @Override
    public FlexibleIntervalFacet toFacet() {
      // A null end is passed to the facet builder as it is, for an open-ended interval.
      return new StringIntervalFacet.Builder()
          .name(this.field)
          .start(this.start).end(this.end).intervalLength(this.length)
          .includeLastMax(this.withMax).includeMin(this.withMin)
          .build();
    }

    @Override
    public String toString() {
      return this.field + ":" + (this.withMin? '[' : '{') +
          this.start + (this.end != null? ";" + this.end : "") + "|" +
          this.length + (this.withMax? ']' : '}');
    }

  }

  public static class DateInterval extends Interval {

    private final OffsetDateTime start;

    private final @Nullable OffsetDateTime end;

    private final @Nullable Period period;

    private final @Nullable Duration duration;

    private final boolean withMin;

    private final boolean withMax;

    private final Resolution resolution;

    public DateInterval(String field, OffsetDateTime start, @Nullable OffsetDateTime end,
        @Nullable Period period, @Nullable Duration dur, boolean includeMin, boolean includeMax, Resolution res) {
      super(field);
      this.start = start;
      this.end = end;
      this.period = period;
      this.duration = dur;
      this.withMin = includeMin;
      this.withMax = includeMax;
      this.resolution = res;
    }

    @Override
    public FlexibleIntervalFacet toFacet() {
      return new DateIntervalFacet.Builder()
          .name(this.field)
          .includeLastMax(this.withMax).includeMin(this.withMin)
          .resolution(this.resolution)
          .start(this.start).end(this.end)
          .intervalDate(this.period)
          .intervalTime(this.duration)
          .build();
    }

    @Override
    public String toString() {
      // Writes the period and the duration joined by "-", leaving the null side empty.
      return this.field + ":" + (this.withMin? "[" : "{") +
          this.start + (this.end != null? ";" + this.end : "") + "|" +
          (this.period == null? "" : this.period) + "-" + (this.duration == null? "" : this.duration) +
          (this.withMax? ']' : '}');
    }

  }

  public static class NumberInterval extends Interval {

    private final Number start;

    private final @Nullable Number end;

    private final Number length;

    private final boolean withMin;

    private final boolean withMax;

    private final NumericType num;

    public NumberInterval(String field, Number start, @Nullable Number end, Number length,
        boolean includeMin, boolean includeMax, NumericType num) {
      super(field);
      this.start = start;
      this.end = end;
      this.length = length;
      this.withMin = includeMin;
      this.withMax = includeMax;
      this.num = num;
    }

    @Override
    public FlexibleIntervalFacet toFacet() {
      return new NumericIntervalFacet.Builder()
          .name(this.field)
          .includeLastMax(this.withMax).includeMin(this.withMin)
          .start(this.start).end(this.end)
          .intervalLength(this.length)
          .numeric(this.num)
          .build();
    }

    @Override
    public String toString() {
      // Bounds and length print with their own toString, so float values show a decimal point and
      // long values do not.
      return this.field + ":" + (this.withMin? "[" : "{") +
          this.start + (this.end != null? ";" + this.end : "") + "|" +
          this.length +
          (this.withMax? ']' : '}');
    }
  }

}
