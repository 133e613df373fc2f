// Stand-in for com.obvavik.base.logback.TicketLog (the server's framework): the logged events of one ticket.
package com.obvavik.base.logback;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The events of one ticket, read from the daily log files of an {@link XLoggerAdaptor}.
 *
 * <p>By default only the day of {@link #setDate} (today if not set) is read. With multiple days, all the
 * days up to that one are read. "Types" are levels (INFO, WARN, ERROR) or event types (START, END).
 */
public final class TicketLog {

  private final XLoggerAdaptor logger;
  private final String ticket;
  private final @Nullable Long groupId;
  private final @Nullable String user;
  private final Set<String> includes = new HashSet<>();
  private final Set<String> excludes = new HashSet<>();
  private LocalDate date = LocalDate.now();
  private boolean multipleDays = false;
  private boolean continueAfterNoEvents = false;
  private int page = 1;
  private int pageSize = -1;

  /**
   * @param logger  the log to read
   * @param ticket  the ticket
   * @param groupId only the events of that group, null for all groups
   * @param user    only the events of that user, null for all users
   */
  public TicketLog(XLoggerAdaptor logger, String ticket, @Nullable Long groupId, @Nullable String user) {
    this.logger = logger;
    this.ticket = ticket;
    this.groupId = groupId;
    this.user = user;
  }

  /** Leaves out the events of that type (level or START/END). */
  public void addExcludeType(String type) {
    this.excludes.add(type.toUpperCase(Locale.ROOT));
  }

  /** Keeps only the events of the included types (level or START/END). */
  public void addIncludeType(String type) {
    this.includes.add(type.toUpperCase(Locale.ROOT));
  }

  /** Whether to read all the days up to the date instead of that day only. */
  public void setMultipleDays(boolean multiple) {
    this.multipleDays = multiple;
  }

  /**
   * For a single day: when that day has no event for the ticket, go back to the most recent earlier day that has.
   *
   * @param b whether to go back
   */
  public void serSingleDayContinueAfterNoEventsFound(boolean b) {
    this.continueAfterNoEvents = b;
  }

  /**
   * @param page     the page, from 1 (values below 1 mean 1)
   * @param pageSize the number of events per page (0 or less: all)
   */
  public void setPagination(int page, int pageSize) {
    this.page = Math.max(page, 1);
    this.pageSize = pageSize;
  }

  /**
   * @param date the day to read, as yyyy-MM-dd
   * @throws ParseException if the date is not in that format
   */
  public void setDate(String date) throws ParseException {
    try {
      this.date = LocalDate.parse(date);
    } catch (DateTimeParseException ex) {
      throw new ParseException("Invalid date '" + date + "', expected yyyy-MM-dd", ex.getErrorIndex());
    }
  }

  /**
   * Writes {@code <ticket id="" total="" page="" pagesize="">} with the events, oldest first.
   *
   * @param xml the XML writer
   * @throws IOException if a log file cannot be read or written
   */
  public void toXML(XMLWriter xml) throws IOException {
    List<XLoggerAdaptor.Entry> events = new ArrayList<>();
    if (this.multipleDays) {
      for (LocalDate day : this.logger.days()) {
        if (!day.isAfter(this.date)) events.addAll(select(day));
      }
    } else {
      events.addAll(select(this.date));
      if (events.isEmpty() && this.continueAfterNoEvents) {
        List<LocalDate> days = this.logger.days();
        for (int i = days.size() - 1; i >= 0 && events.isEmpty(); i--) {
          if (days.get(i).isBefore(this.date)) events.addAll(select(days.get(i)));
        }
      }
    }
    int from = 0;
    int to = events.size();
    if (this.pageSize > 0) {
      from = Math.min((this.page - 1) * this.pageSize, to);
      to = Math.min(from + this.pageSize, to);
    }
    xml.openElement("ticket", true);
    xml.attribute("id", this.ticket);
    xml.attribute("total", events.size());
    if (this.pageSize > 0) {
      xml.attribute("page", this.page);
      xml.attribute("pagesize", this.pageSize);
    }
    for (XLoggerAdaptor.Entry e : events.subList(from, to)) {
      xml.writeXML(e.xml);
    }
    xml.closeElement();
  }

  private List<XLoggerAdaptor.Entry> select(LocalDate day) throws IOException {
    List<XLoggerAdaptor.Entry> selected = new ArrayList<>();
    for (XLoggerAdaptor.Entry e : this.logger.read(day)) {
      if (!this.ticket.equals(e.attribute("ticket"))) continue;
      if (this.groupId != null && !this.groupId.toString().equals(e.attribute("groupid"))) continue;
      if (this.user != null && !this.user.equals(e.attribute("user"))) continue;
      if (this.excludes.stream().anyMatch(e::hasType)) continue;
      if (!this.includes.isEmpty() && this.includes.stream().noneMatch(e::hasType)) continue;
      selected.add(e);
    }
    return selected;
  }
}
