package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;

import java.time.OffsetDateTime;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.obvavik.flint.lucene.search.DateTermFilter;
import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.flint.lucene.search.NumericTermFilter;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.obvavik.flint.lucene.util.Dates;

/**
 * Prints search filters in the output format, one filter object per filter.
 */
public final class Filters {

  private Filters() {
  }

  /**
   * Prints the specified filter as XML. This method delegates to a more specific printer method based on the type.
   *
   * @param filter The filter to print as XML.
   * @param out    Where to print the XML.
   */
  public static void print(Filter filter, OutputPrinter out) {
    // A filter of another type still prints its field name with type "unknown", so no filter goes
    // missing from the output.
    if (filter instanceof StringTermFilter)
      printStringFilter(((StringTermFilter) filter), out);
    else if (filter instanceof NumericTermFilter)
      printNumericFilter(((NumericTermFilter) filter), out);
    else if (filter instanceof DateTermFilter)
      printDateFilter(((DateTermFilter) filter), out);
    else {
      out.startObject("filter");
      out.field("field", filter.name());
      out.field("type", "unknown");
      out.endObject();
    }
  }

  /**
   *
   * @param filter A String term filter.
   * @param out    Where to write output.
   */
  private static void printStringFilter(StringTermFilter filter, OutputPrinter out) {
    out.startObject("filter");
    out.field("field", filter.name());
    out.field("type", "string");
    out.startCollection("terms", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<String, BooleanClause.Occur> term : filter.terms().entrySet()) {
      out.startObject("term");
      out.field("text", term.getKey());
      out.field("occur", occurToString(term.getValue()));
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * @param filter A numeric term filter.
   * @param out    Where to write output.
   */
  private static void printNumericFilter(NumericTermFilter filter, OutputPrinter out) {
    out.startObject("filter");
    out.field("field", filter.name());
    out.field("type", "numeric");
    out.startCollection("terms", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<Number, BooleanClause.Occur> term : filter.terms().entrySet()) {
      out.startObject("term");
      // Numbers are printed with their own toString, so integers and decimals keep their natural
      // form.
      out.field("text", term.getKey().toString());
      out.field("occur", occurToString(term.getValue()));
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * @param filter A date term filter.
   * @param out    Where to write output.
   */
  private static void printDateFilter(DateTermFilter filter, OutputPrinter out) {
    out.startObject("filter");
    out.field("field", filter.name());
    out.field("type", "date");
    out.startCollection("terms", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<OffsetDateTime, BooleanClause.Occur> term : filter.terms().entrySet()) {
      out.startObject("term");
      // Both values come from the same date and resolution. "text" is the indexed string form and
      // "date" is the formatted form.
      out.field("text", Dates.toString(term.getKey(), filter.getResolution()));
      out.field("date", Dates.format(term.getKey(), filter.getResolution()));
      out.field("occur", occurToString(term.getValue()));
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * Lucene's FILTER occur, and any other value, comes out as "unknown".
   */
  private static String occurToString(BooleanClause.Occur occur) {
    if (occur == BooleanClause.Occur.MUST)
      return "must";
    else if (occur == BooleanClause.Occur.MUST_NOT)
      return "must_not";
    else if (occur == BooleanClause.Occur.SHOULD)
      return "should";
    return "unknown";
  }

}
