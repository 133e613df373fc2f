package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.model.Group;

import java.text.ParseException;
import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.facet.DateFieldFacet;
import org.obvavik.flint.lucene.facet.FlexibleFieldFacet;
import org.obvavik.flint.lucene.facet.FlexibleIntervalFacet;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.obvavik.flint.lucene.util.Bucket;
import org.slf4j.LoggerFactory;

/**
 * Utility class to print facets.
 */
public final class Facets {

  /**
   * Utility class.
   */
  private Facets() {
  }

  /**
   * Prints XML for a flexible field facet
   *
   * @param facet    The facet results to serialise as XML.
   * @param groups   The groups to filter results of a group name or group ID facet to, if any
   * @param catalog  the catalog helping giving more information on how to present the facet.
   * @param out      Where to print the XML.
   */
  public static void printFlexibleField(FlexibleFieldFacet facet, @Nullable Collection<Group> groups, Catalog catalog, OutputPrinter out) {
    String field = facet.name();
    // Filtering applies only when groups are given and the facet is on a group name or group ID
    // field. Otherwise every term is printed.
    boolean filterGroup = groups != null && ("psgroupname".equals(field) || "psgroupid".equals(field));
    // the XML attributes and child elements
    out.startObject("facet");
    out.field("name", field);
    out.field("type", facet.getType());
    out.field("flexible", facet.isFlexible());
    printDataType(field, catalog, out);
    int totalTerms = facet.getTotalTerms();
    // -1 means the total is unknown, so has-results comes from the facet itself instead of from a
    // count.
    if (totalTerms == -1) {
      // Total number of terms is unknown
      out.field("has-results", facet.hasResults());
    } else {
      out.field("has-results", totalTerms > 0);
      out.field("total-terms", totalTerms);
    }
    Bucket<String> values = facet.getValues();
    if (values != null) {
      out.startCollection("terms", OutputPrinter.CollectionOption.JSON_ONLY);
      // for date facet we return values as ISO dates instead of strings
      DateFieldFacet dateFacet = facet instanceof DateFieldFacet df ? df : null;
      for (Bucket.Entry<String> e : values.entrySet()) {
        String value = e.item();
        if (filterGroup) {
          // Check whether the value matches one of the groups
          boolean checkName = "psgroupname".equals(field);
          boolean found = false;
          for (Group gp : groups) {
            // Names are compared to the group name, and IDs to the group ID's string form.
            if ((checkName && value.equals(gp.getName())) || (!checkName && value.equals(gp.getId().toString()))) {
              found = true;
              break;
            }
          }
          // this is not part of the list of groups we want
          if (!found) continue;
        }
        out.startObject("term");
        out.field("text", value);
        out.field("cardinality", e.count());
        // Empty values have no date to convert, so they get no date field.
        if (dateFacet != null && !value.isEmpty()) {
          try {
            out.field("date", dateFacet.toISODateString(value));
          } catch (ParseException ex) {
            // Log it and output the raw value flagged as invalid
            LoggerFactory.getLogger(Facets.class).warn("Invalid date {} in index", value, ex);
            // The term is still listed with its raw value, so one bad indexed date does not drop
            // it or stop the output.
            out.field("date", value);
            out.field("invalid", "true");
          }
        }
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
  }

  /**
   * Print a range facet.
   *
   * @param facet    The facet results to serialise as XML.
   * @param catalog  the catalog helping giving more information on how to present the facet.
   * @param out      Where to print the XML.
   */
  public static void printFlexibleRange(FlexibleRangeFacet facet, Catalog catalog, OutputPrinter out) {
    // the XML attributes and child elements
    out.startObject("facet");
    out.field("name", facet.name());
    out.field("type", facet.getType());
    out.field("flexible", facet.isFlexible());
    printDataType(facet.name(), catalog, out);
    // Flexible facets do not report a range total.
    if (!facet.isFlexible()) {
      out.field("total-ranges", facet.getTotalRanges());
    }
    Bucket<FlexibleRangeFacet.Range> values = facet.getValues();
    if (values != null) {
      out.startCollection("ranges", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Bucket.Entry<FlexibleRangeFacet.Range> e : values.entrySet()) {
        // The "other" bucket has no bounds, so only its count is written.
        if (FlexibleRangeFacet.isOther(e.item())) {
          out.startObject("remaining-range");
          out.field("cardinality", e.count());
          out.endObject();
        } else {
          FlexibleRangeFacet.Range range = e.item();
          out.startObject("range");
          // An open-ended range has no value for the missing bound and no include flag for it.
          if (range.getMin() != null) out.field("min", range.getFormattedMin());
          if (range.getMax() != null) out.field("max", range.getFormattedMax());
          if (range.getMin() != null) out.field("include-min", range.includeMin());
          if (range.getMax() != null) out.field("include-max", range.includeMax());
          out.field("cardinality", e.count());
          out.endObject();
        }
      }
      out.endCollection();
    }
    out.endObject();
  }

  /**
   * Print an interval facet
   *
   * @param facet    The facet results to serialise as XML.
   * @param catalog  the catalog helping giving more information on how to present the facet.
   * @param out      Where to write output.
   */
  public static void printFlexibleInterval(FlexibleIntervalFacet facet, Catalog catalog, OutputPrinter out) {
    // the XML attributes
    out.startObject("facet");
    out.field("name", facet.name());
    out.field("start", facet.formattedStart());
    // The end is optional; an interval facet with no end prints only the start.
    if (facet.end() != null) out.field("end", facet.formattedEnd());
    // child elements
    out.field("type", facet.getType());
    out.field("flexible", facet.isFlexible());
    printDataType(facet.name(), catalog, out);
    // Flexible facets do not report an interval total.
    if (!facet.isFlexible()) {
      out.field("total-intervals", facet.getTotalIntervals());
    }
    Bucket<FlexibleIntervalFacet.Interval> values = facet.getValues();
    if (values != null) {
      out.startCollection("intervals", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Bucket.Entry<FlexibleIntervalFacet.Interval> e : values.entrySet()) {
        FlexibleIntervalFacet.Interval interval = e.item();
        out.startObject("interval");
        if (interval.getMin() != null) out.field("min", interval.getFormattedMin());
        if (interval.getMax() != null) out.field("max", interval.getFormattedMax());
        if (interval.getMin() != null) out.field("include-min", interval.includeMin());
        if (interval.getMax() != null) out.field("include-max", interval.includeMax());
        out.field("cardinality", e.count());
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
  }

  /**
   * Without a catalog the datatype is always "string". A date format takes precedence over a
   * numeric type.
   */
  private static void printDataType(String field, @Nullable Catalog catalog, OutputPrinter out) {
    // Datatype
    String datatype = "string";
    if (catalog != null) {
      // Date or datetime?
      if (catalog.getDateFormat(field) != null) {
        FlintField.Resolution res = catalog.getResolution(field);
        // Day, month or year resolution has no time part, so it counts as "date"; any finer
        // resolution counts as "datetime".
        boolean isDate = res == FlintField.Resolution.DAY || res == FlintField.Resolution.MONTH || res == FlintField.Resolution.YEAR;
        datatype = isDate ? "date" : "datetime";
      }
      // Numeric?
      else if (catalog.getNumericType(field) != null) {
        datatype = "number";
      }
    }
    out.field("datatype", datatype);
  }

}
