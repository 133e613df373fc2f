// Stand-in for org.obvavik.flint.lucene.util.Dates (the maker's indexing library): Lucene/ISO 8601 date strings.
package org.obvavik.flint.lucene.util;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DateTools.Resolution;

/** Converts between Lucene date strings (DateTools, UTC) and ISO 8601. */
public final class Dates {

  private Dates() {
  }

  /** Lucene date string to an ISO 8601 date-time at the given offset from UTC (in ms). */
  public static String toISODateTime(String luceneDate, int timezoneOffsetMs) throws ParseException {
    ZoneOffset offset = ZoneOffset.ofTotalSeconds(timezoneOffsetMs / 1000);
    return DateTools.stringToDate(luceneDate).toInstant().atOffset(offset).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
  }

  /** Lucene date string to an ISO 8601 date: {@code yyyy}, {@code yyyy-MM} or {@code yyyy-MM-dd}. */
  public static String toISODate(String luceneDate) throws ParseException {
    DateTools.stringToDate(luceneDate);
    String d = luceneDate.length() > 8 ? luceneDate.substring(0, 8) : luceneDate;
    if (d.length() == 4) return d;
    return d.substring(0, 4) + '-' + d.substring(4, 6) + (d.length() > 6 ? '-' + d.substring(6) : "");
  }

  /** ISO 8601 (UTC) form of the date, truncated to the resolution. */
  public static String format(Date date, Resolution resolution) {
    return format(date.toInstant().atOffset(ZoneOffset.UTC), resolution);
  }

  /** ISO 8601 (UTC) form of the date, truncated to the resolution. */
  public static String format(OffsetDateTime date, Resolution resolution) {
    String pattern = switch (resolution) {
      case YEAR -> "yyyy";
      case MONTH -> "yyyy-MM";
      case DAY -> "yyyy-MM-dd";
      case HOUR -> "yyyy-MM-dd'T'HHxxx";
      case MINUTE -> "yyyy-MM-dd'T'HH:mmxxx";
      case SECOND -> "yyyy-MM-dd'T'HH:mm:ssxxx";
      default -> "yyyy-MM-dd'T'HH:mm:ss.SSSxxx";
    };
    return date.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(pattern));
  }

  /** Lucene date string (as indexed) of the date at the resolution. */
  public static String toString(OffsetDateTime date, Resolution resolution) {
    return DateTools.dateToString(Date.from(date.toInstant()), resolution);
  }
}
