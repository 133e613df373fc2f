// Stand-in for org.obvavik.berlioz.util.ISO8601 (the maker's Berlioz library): ISO 8601 formatting.
package org.obvavik.berlioz.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** ISO 8601 formats. */
public enum ISO8601 {

  /** Date and time with offset, e.g. 2026-12-01T09:30:00+00:00. */
  DATETIME("yyyy-MM-dd'T'HH:mm:ssxxx");

  private final DateTimeFormatter formatter;

  ISO8601(String pattern) {
    this.formatter = DateTimeFormatter.ofPattern(pattern);
  }

  /** @return the date (in the default time zone) as a string in this format. */
  public String format(long epochMillis) {
    return this.formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
  }
}
