/*
 * Parses range expressions such as price:[10;20] into typed Range objects and writes them out. The
 * opening and closing brackets choose inclusive or exclusive bounds. createRange and
 * createMultiRanges check the syntax, then build the range. With a catalog, the field's numeric
 * type decides how the bounds are read. Without one, the type is guessed from the text by trying a
 * date, then a number, then a plain string. Each Range subclass turns its bounds into a search
 * parameter, a facet range and printed output, and a null bound means that side is open.
 */
package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.obvavik.flint.lucene.query.DateParameter;
import org.obvavik.flint.lucene.query.NumericRange;
import org.obvavik.flint.lucene.query.SearchParameter;
import org.obvavik.flint.lucene.util.Dates;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Helper class to deal with ranges.
 *
 */
public final class Ranges {

  /**
   * Range syntax: field, opening bracket, values separated by ';', closing bracket
   */
  private static final Pattern RANGE_PATTERN = Pattern.compile("(.+):(\\[|\\{)(.{1,500})(\\]|\\})");

  /**
   * Legacy date shape: four, two and two digits joined by hyphens, e.g. 2021-03-15.
   */
  private static final String DATE_PATTERN = "\\d\\d\\d\\d-\\d\\d-\\d\\d";

  /**
   * Unsigned integers only, so a bound such as "-5" is never read as a number and ends up in a
   * string range.
   */
  private static final String NUMBER_PATTERN = "\\d+";

  /**
   * Needs digits on both sides of the point: "1.5" matches, but ".5" and "1." do not.
   */
  private static final String FLOAT_PATTERN = "\\d+\\.\\d+";

  /**
   * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
   */
  private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

  /**
   * Holds only static helpers and is never instantiated.
   */
  private Ranges() {
  }

  /**
   * Check if {@code s} it is a range facet.
   *
   * @param s the string
   *
   * @return {@code true} if the string contains a valid range facet;
   *         {@code false} otherwise.
   */
  public static boolean isRangeFacet(String s) {
    if (s == null) return false;
    Matcher matcher = RANGE_PATTERN.matcher(s);
    if (!matcher.matches()) return false;
    // Needs exactly two non-empty bounds. "price:[10;20]" is true, while "price:[10;]" and
    // "price:[1;2;3]" are false, even though createRange accepts an open bound.
    String[] split = Strings.split(matcher.group(3), ';', '\\');
    return split.length == 2 && !split[0].isEmpty() && !split[1].isEmpty();
  }

  /**
   * Check if {@code s} it is a multi range facet.
   *
   * @param s the string
   *
   * @return {@code true} if the string contains a valid multi range facet;
   *         {@code false} otherwise.
   */
  public static boolean isMultiRangeFacet(String s) {
    if (s == null) return false;
    Matcher matcher = RANGE_PATTERN.matcher(s);
    if (!matcher.matches()) return false;
    String[] split = Strings.split(matcher.group(3), ';', '\\');
    // Empty parts count here, so "f:[;10;]" qualifies; createMultiRanges decides later whether the
    // parts form usable ranges.
    return split.length >= 2;
  }

  /**
   * Parses value in an attempt to create a range.
   *
   * @param value   The value to parse
   * @param catalog The catalog to get types from; or {@code null} to fallback to automatic-detection.
   *
   * @return the parsed range
   */
  public static Range createRange(String value, Catalog catalog) {
    if (value == null) return null;
    // The greedy field group keeps any earlier colons in the field name. A body longer than 500
    // characters makes the match fail, so null is returned.
    Matcher rmatcher = RANGE_PATTERN.matcher(value);
    if (!rmatcher.matches()) return null;
    String field = rmatcher.group(1);
    // '[' includes the minimum and '{' excludes it, and the closing bracket does the same for the
    // maximum, so "price:{10;20]" means 10 < x <= 20.
    boolean includeMin = "[".equals(rmatcher.group(2));
    boolean includeMax = "]".equals(rmatcher.group(4));
    String[] minandmax = Strings.split(rmatcher.group(3), ';', '\\');
    if (minandmax.length != 2) return null;
    // An empty side becomes a null, open bound; both sides empty is rejected just below.
    String min = minandmax[0].isEmpty() ? null : minandmax[0];
    String max = minandmax[1].isEmpty() ? null : minandmax[1];
    if (min == null && max == null) return null;
    // With a catalog, the field's declared numeric type wins; without one, the type is guessed
    // from the text.
    if (catalog != null)
      return createCatalogRange(catalog, field, min, max, includeMin, includeMax);
    else
      return createFallbackRange(field, min, max, includeMin, includeMax);
  }

  /**
   * Parses value in an attempt to create one or more range.
   *
   * <code>field:[a;b;c]</code> will create the following ranges:
   *
   * <ul>
   * <li><code>field:[a;b[</code></li>
   * <li><code>field:[b;c]</code></li>
   * </ul>
   *
   * @param value   The value to parse
   * @param catalog The catalog to get types from; or {@code null} to fallback to automatic-detection.
   *
   * @return the list of parsed ranges,
   *         or <code>null</code> if the value could not be parsed
   */
  public static Collection<Range> createMultiRanges(String value, Catalog catalog) {
    if (value == null) return null;
    Matcher rmatcher = RANGE_PATTERN.matcher(value);
    if (!rmatcher.matches()) return null;

    String field = rmatcher.group(1);
    boolean includeAllMin = "[".equals(rmatcher.group(2));
    boolean includeLastMax = "]".equals(rmatcher.group(4));
    Collection<Range> ranges = new ArrayList<>();
    String[] facet_values = Strings.split(rmatcher.group(3), ';', '\\');
    if (facet_values.length == 0) return null;
    String lowest = facet_values[0];

    // Each consecutive pair of values becomes one range, and the upper bound of one is the lower
    // bound of the next. A single value yields an empty list.
    if (facet_values.length > 1) {
      for (int j = 1; j < facet_values.length; j++) {
        String highest = facet_values[j];
        String min = lowest.isEmpty() ? null : lowest;
        String max = highest.isEmpty() ? null : highest;
        // A pair with both sides empty aborts the whole parse with null and drops any ranges
        // already built.
        if (min == null && max == null) return null;

        // Every range takes its minimum inclusion from the opening bracket. Inner ranges take the
        // opposite for their maximum, so neighbours neither overlap nor leave a gap. "f:[0;10;20]"
        // gives [0;10} then [10;20], and "f:{0;10;20]" gives {0;10] then {10;20].
        boolean includeMax = j == facet_values.length - 1 ? includeLastMax : !includeAllMin;
        Range<?> r = catalog != null
                   ? createCatalogRange(catalog, field, min, max, includeAllMin, includeMax)
                   : createFallbackRange(field, min, max, includeAllMin, includeMax);

        // Add the range to the list
        if (r != null) {
          // A null range, from a bound the catalog type could not parse, is skipped, but lowest
          // still advances to the next value.
          ranges.add(r);
        }

        lowest = highest;
      }
    }
    return ranges;
  }

  /**
   * @param ranges The list of ranges to write
   * @param xml    The writer to write to
   *
   * @throws IOException If there is a problem writing
   *
   * @deprecated
   */
  @Deprecated
  public static void toXML(@Nullable List<Range<?>> ranges, XMLWriter xml) throws IOException {
    // Writes nothing, not even an empty element, when there are no ranges.
    if (ranges == null || ranges.isEmpty()) return;
    xml.openElement("ranges");
    for (Range<?> range : ranges) {
      // Each range supplies its own XML through its search parameter.
      range.toParameter().toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * @param ranges The list of ranges
   * @param out    The output printer to write to
   *
   */
  public static void print(List<Range<?>> ranges, OutputPrinter out) {
    // Like toXML, no collection is started for a null or empty list.
    if (ranges == null || ranges.isEmpty()) return;
    out.startCollection("ranges");
    for (Range<?> range : ranges) {
      range.print(out);
    }
    out.endCollection();
  }

  private static Range<?> createCatalogRange(Catalog catalog, String field, String min, String max, boolean includeMin, boolean includeMax) {
    // A null type means the catalog does not declare the field numeric, so the automatic detection
    // below is used instead.
    FlintField.NumericType num = catalog.getNumericType(field);
    if (num != null) {
      Number from = null;
      Number to = null;
      try {
        // Both bounds are parsed with the same type, so a NumberRange built here holds a single
        // Number class, which the casts in its toParameter rely on.
        switch (num) {
        case DOUBLE:
          from = min == null ? null : Double.parseDouble(min);
          to = max == null ? null : Double.parseDouble(max);
        break;
        case FLOAT:
          from = min == null ? null : Float.parseFloat(min);
          to = max == null ? null : Float.parseFloat(max);
        break;
        case INT:
          from = min == null ? null : Integer.parseInt(min);
          to = max == null ? null : Integer.parseInt(max);
        break;
        case LONG:
          from = min == null ? null : Long.parseLong(min);
          to = max == null ? null : Long.parseLong(max);
        break;
        default:
        break;
        }
      } catch (NumberFormatException ex) {
        // A bound that does not parse as the declared type rejects the whole range, with no
        // fallback to a date or string range.
        return null;
      }
      // Both bounds stay null only when the switch takes its default branch, and that case drops
      // to automatic detection.
      if (from != null || to != null) {
        return new NumberRange(field, from, to, includeMin, includeMax);
      }
    }

    return createFallbackRange(field, min, max, includeMin, includeMax);
  }

  private static Range<?> createFallbackRange(String field, String min, String max, boolean includeMin, boolean includeMax) {
    // Order matters: date first, then number, with a string range as the catch-all, so this never
    // returns null.
    Range<?> dateRange = createDateRange(field, min, max, includeMin, includeMax);
    if (dateRange != null) return dateRange;
    Range<?> numberRange = createNumberRange(field, min, max, includeMin, includeMax);
    if (numberRange != null) return numberRange;
    // by default return a string range
    return new StringRange(field, min, max, includeMin, includeMax);
  }

  private static DateRange createDateRange(String field, String min, String max, boolean includeMin, boolean includeMax) {
    Date from = tryParseDate(min);
    Date to = tryParseDate(max);
    DateTools.Resolution res = DateTools.Resolution.SECOND;
    // A range is returned as soon as either bound parses as a date, and a bound that does not
    // parse is passed as null. Dates are kept at second resolution and marked non-numeric.
    return from == null && to == null ? null : new DateRange(field, from, to, includeMin, includeMax, false, res);
  }

  private static Date tryParseDate(String date) {
    // First we attempt to parse date assuming ISO8601
    Date d = tryParseISO8601(date);
    // The yyyy-MM-dd format is a second chance for strings that ISO8601 parsing rejects.
    if (d == null) {
      // Maybe a legacy format (yyyy-MM-dd)
      d = tryParseLegacy(date);
    }
    return d;
  }

  private static Date tryParseISO8601(String date) {
    try {
      // Null input yields null without calling the parser, and a ParseException also yields null.
      return date == null ? null : ISO8601.parseAuto(date);
    } catch (ParseException ex) {
      return null;
    }
  }

  private static Date tryParseLegacy(String date) {
    // The pattern check lets only strings shaped like 2021-03-15 reach SimpleDateFormat.
    if (!Strings.isEmpty(date) && date.matches(DATE_PATTERN))
      try {
        return dateFormat.get().parse(date);
      } catch (ParseException e) {
        return null;
      }
    return null;
  }

  private static Range<?> createNumberRange(String field, String min, String max, boolean includeMin, boolean includeMax) {
    // Null and empty both count as an open bound here.
    boolean emptyMin = Strings.isEmpty(min);
    boolean emptyMax = Strings.isEmpty(max);

    // try float format
    Float from = null;
    Float to = null;
    // Floats are chosen only if at least one bound has a decimal point.
    if (!emptyMin && min.matches(FLOAT_PATTERN))
      from = Float.parseFloat(min);
    if (!emptyMax && max.matches(FLOAT_PATTERN))
      to = Float.parseFloat(max);

    if (from != null || to != null) {
      // try integer format if the other format is missing
      if (from == null && !emptyMin && min.matches(NUMBER_PATTERN))
        from = Float.parseFloat(min);
      if (to == null && !emptyMax && max.matches(NUMBER_PATTERN))
        to = Float.parseFloat(max);

      // Each side must be either parsed or empty. "1.5" with "abc" fails here, then also fails the
      // long check, and the method returns null.
      if ((from != null || emptyMin) && (to != null || emptyMax)) {
        return new NumberRange(field, from, to, includeMin, includeMax);
      }
    }

    // try long format
    Long fromLong = null;
    Long toLong = null;
    // With no decimal bound, digit strings become Long values, e.g. "10" and "20".
    if (!emptyMin && min.matches(NUMBER_PATTERN))
      fromLong = Long.parseLong(min);
    if (!emptyMax && max.matches(NUMBER_PATTERN))
      toLong = Long.parseLong(max);

    if ((fromLong != null || emptyMin) && (toLong != null || emptyMax)) {
      return new NumberRange(field, fromLong, toLong, includeMin, includeMax);
    }

    // Null tells createFallbackRange to build a string range instead.
    return null;
  }

  /**
   * Base for typed ranges: a field name, two bounds of type T and an inclusion flag for each,
   * where a null bound means that side is open. The fields are package-private, so subclasses and
   * their anonymous helpers read them directly.
   */
  public static abstract class Range<T> implements UniversallyPrintable {
    // package private
    final String _field;
    final T _min, _max;
    final boolean _includeMin, _includeMax;

    public Range(String field, T min, T max, boolean includeMin, boolean includeMax) {
      this._field = field;
      this._min = min;
      this._max = max;
      this._includeMin = includeMin;
      this._includeMax = includeMax;
    }

    public final String field() {
      return this._field;
    }

    public final T min() {
      return this._min;
    }

    public final T max() {
      return this._max;
    }

    public abstract SearchParameter toParameter();

    /**
     * Turns a bound into the text that print writes; DateRange, for instance, uses its resolution.
     */
    public abstract String format(T value);

    public abstract String type();

    public abstract FlexibleRangeFacet.Range toFacetRange();

    public final void print(OutputPrinter out) {
      out.startObject("range");
      out.field("field", this._field);
      out.field("type", type());
      // Each bound and its inclusion flag are written only if the bound is present, so an open
      // side is left out entirely.
      if (this._min != null) {
        out.field("min", format(this._min));
        out.field("min-included", this._includeMin);
      }
      if (this._max != null) {
        out.field("max", format(this._max));
        out.field("max-included", this._includeMax);
      }
      out.endObject();
    }

    @Override
    public @NonNull String toString() {
      // Meant for display only: bounds are joined with '-' and a null bound shows as "null", so
      // the result is not in the syntax createRange parses.
      return this._field + ":" + (this._includeMin? "[" : "{") +
          this._min + "-" + this._max + (this._includeMax? ']' : '}');
    }

  }

  public static class StringRange extends Range<String> {
    public StringRange(String f, String min, String max, boolean includeMin, boolean includeMax) {
      super(f, min, max, includeMin, includeMax);
    }
    @Override
    public String format(String value) {
      return value;
    }
    @Override
    public String type() {
      return "string";
    }
    @Override
    public SearchParameter toParameter() {
      return new SearchParameter() {
        @Override @Deprecated
        public void toXML(XMLWriter xml) throws IOException {
          // Renders this range through the printer, then writes the resulting text as raw XML.
          XMLOutputPrinter out = new XMLOutputPrinter();
          StringRange.this.print(out);
          xml.writeXML(out.toString());
        }
        @Override
        public Query toQuery() {
          // A null BytesRef leaves that side of the TermRangeQuery unbounded.
          BytesRef lower = StringRange.this._min == null? null : new BytesRef(StringRange.this._min);
          BytesRef upper = StringRange.this._max == null? null : new BytesRef(StringRange.this._max);
          return new TermRangeQuery(StringRange.this._field, lower, upper, StringRange.this._includeMin, StringRange.this._includeMax);
        }
        // True only when both sides are open.
        public boolean isEmpty() {
          return StringRange.this._min == null && StringRange.this._max == null;
        }
      };
    }
    @Override
    public FlexibleRangeFacet.Range toFacetRange() {
      return FlexibleRangeFacet.Range.stringRange(this._min, this._includeMin, this._max, this._includeMax);
    }
  }

  public static class NumberRange extends Range<Number> {
    public NumberRange(String f, Number min, Number max, boolean includeMin, boolean includeMax) {
      super(f, min, max, includeMin, includeMax);
    }
    @Override
    public String format(Number value) {
      return value.toString();
    }

    @Override
    public String type() {
      // one is not null
      Number n = this._min != null?  this._min : this._max;
      return n.getClass().getSimpleName().toLowerCase();
    }

    @Override
    public SearchParameter toParameter() {
      // The first class found among the present bounds decides the numeric parameter, checked as
      // Integer, Float, Double and then Long. Casting the other bound assumes both share that
      // class, which holds for ranges built in this class.
      if (this._min != null && this._min instanceof Integer || this._max != null && this._max instanceof Integer)
        return NumericRange.newIntRange(this._field, (Integer)this._min, (Integer)this._max, this._includeMin, this._includeMax);
      else if (this._min != null && this._min instanceof Float || this._max != null && this._max instanceof Float)
        return NumericRange.newFloatRange(this._field, (Float)this._min, (Float)this._max, this._includeMin, this._includeMax);
      else if (this._min != null && this._min instanceof Double || this._max != null && this._max instanceof Double)
        return NumericRange.newDoubleRange(this._field, (Double)this._min, (Double)this._max, this._includeMin, this._includeMax);
      else if (this._min != null && this._min instanceof Long || this._max != null && this._max instanceof Long)
          return NumericRange.newLongRange(this._field, (Long)this._min, (Long)this._max, this._includeMin, this._includeMax);
      else // shouldn't happen
        return null;
    }

    @Override
    public FlexibleRangeFacet.Range toFacetRange() {
      return FlexibleRangeFacet.Range.numericRange(this._min, this._includeMin, this._max, this._includeMax);
    }

  }

  public static class DateRange extends Range<Date> {

    /**
     * Passed to DateParameter to ask for a numeric date query; createDateRange always sets it
     * false.
     */
    private final boolean _numeric;

    /**
     * Precision used when formatting bounds and when building the search parameter and the facet
     * range.
     */
    private final DateTools.Resolution _resolution;

    public DateRange(String f, Date from, Date to, boolean includeMin, boolean includeMax, boolean numeric, DateTools.Resolution res) {
      super(f, from, to, includeMin, includeMax);
      this._numeric = numeric;
      this._resolution = res;
    }

    @Override
    public String format(Date value) {
      // Formats the date at this range's resolution, which is second for ranges parsed here.
      return Dates.format(value, this._resolution);
    }

    @Override
    public String type() {
      return "date";
    }

    @Override
    public SearchParameter toParameter() {
      return new DateParameter(this._field, this._min, this._max, this._includeMin, this._includeMax, this._resolution, this._numeric);
    }

    @Override
    public FlexibleRangeFacet.Range toFacetRange() {
      return FlexibleRangeFacet.Range.dateRange(this._min, this._includeMin, this._max, this._includeMax, this._resolution);
    }

  }


}
