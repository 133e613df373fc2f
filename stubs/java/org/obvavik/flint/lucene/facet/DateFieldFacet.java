// Stand-in for org.obvavik.flint.lucene.facet.DateFieldFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.text.ParseException;

import org.apache.lucene.document.DateTools.Resolution;
import org.obvavik.flint.lucene.util.Dates;

/** A facet over the terms of a date field (Lucene date strings). */
public final class DateFieldFacet extends FlexibleFieldFacet {

  private final Resolution resolution;

  private DateFieldFacet(String name, Resolution resolution) {
    super(name);
    this.resolution = resolution;
  }

  /** @return a facet over the dates of the field, indexed at the resolution */
  public static DateFieldFacet newFacet(String field, Resolution resolution) {
    return new DateFieldFacet(field, resolution);
  }

  /** @return the ISO 8601 date (DAY resolution or coarser) or date-time (UTC) of a Lucene date string */
  public String toISODateString(String luceneDate) throws ParseException {
    return this.resolution.compareTo(Resolution.DAY) <= 0 ? Dates.toISODate(luceneDate) : Dates.toISODateTime(luceneDate, 0);
  }
}
