// Stand-in for com.obvavik.common.util.ISO8601 (the server's common library): ISO 8601 formats.
package com.obvavik.common.util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Pattern;
import org.jspecify.annotations.Nullable;

/** ISO 8601 date formats; formatting uses the default time zone, dates without time are at midnight UTC. */
public enum ISO8601 {

  /** Date and time with offset: 2026-12-01T09:30:00+00:00 (also a week date before the T). */
  DATETIME("\\d{4}-(\\d{2}-\\d{2}|W\\d{2}-\\d)T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})"),

  /** Calendar date: 2026-12-01. */
  CALENDAR_DATE("\\d{4}-\\d{2}-\\d{2}"),

  /** Week date: 2026-W49-2. */
  WEEK_DATE("\\d{4}-W\\d{2}-\\d"),

  /** Year: 2026. */
  YEAR("\\d{4}");

  private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

  private final Pattern pattern;

  ISO8601(String regex) {
    this.pattern = Pattern.compile(regex);
  }

  /** @return the date as a string in this format. */
  public String format(long epochMillis) {
    OffsetDateTime t = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toOffsetDateTime();
    switch (this) {
      case DATETIME: return DATETIME_FORMAT.format(t);
      case CALENDAR_DATE: return DateTimeFormatter.ISO_LOCAL_DATE.format(t.toLocalDate());
      case WEEK_DATE: return DateTimeFormatter.ISO_WEEK_DATE.format(t.toLocalDate());
      default: return String.format("%04d", t.getYear());
    }
  }

  /** Parses a string in this format. */
  public Date parse(String s) throws ParseException {
    if (!this.pattern.matcher(s).matches()) throw new ParseException("Not an ISO 8601 " + name() + ": " + s, 0);
    try {
      switch (this) {
        case DATETIME: {
          int t = s.indexOf('T');
          LocalDate day = parseDay(s.substring(0, t));
          OffsetTime time = OffsetTime.parse(s.substring(t + 1));
          return Date.from(day.atTime(time).toInstant());
        }
        case YEAR: return midnight(LocalDate.of(Integer.parseInt(s), 1, 1));
        default: return midnight(parseDay(s));
      }
    } catch (DateTimeException ex) {
      throw new ParseException("Invalid ISO 8601 " + name() + ": " + s + " (" + ex.getMessage() + ")", 0);
    }
  }

  /** @return the format the string matches, null if none. */
  public static @Nullable ISO8601 detectFormat(String s) {
    for (ISO8601 f : values()) {
      if (f.pattern.matcher(s).matches()) return f;
    }
    return null;
  }

  /** Parses a string in any of the formats. */
  public static Date parseAuto(String s) throws ParseException {
    ISO8601 f = detectFormat(s);
    if (f == null) throw new ParseException("Not an ISO 8601 date: " + s, 0);
    return f.parse(s);
  }

  private static LocalDate parseDay(String s) {
    return s.contains("W") ? LocalDate.parse(s, DateTimeFormatter.ISO_WEEK_DATE) : LocalDate.parse(s);
  }

  private static Date midnight(LocalDate day) {
    return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
  }
}
