// Stand-in for com.obvavik.base.logback.OverallSummaryBuilder (the server's framework): a summary of a log, per ticket.
package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Summarises all the daily log files of an {@link XLoggerAdaptor}: for each ticket (batch or process), its
 * title, group, first and last event, the number of events per level and the number of START and END events.
 */
public final class OverallSummaryBuilder {

  private final XLoggerAdaptor logger;
  private @Nullable Long groupId;
  private final Map<String, Ticket> tickets = new LinkedHashMap<>();
  private int days = 0;

  /**
   * @param logger the log to summarise
   */
  public OverallSummaryBuilder(XLoggerAdaptor logger) {
    this.logger = logger;
  }

  /**
   * @param groupId only the events of that group
   */
  public void setGroup(Long groupId) {
    this.groupId = groupId;
  }

  /**
   * Reads the log files and computes the summary.
   *
   * @throws XLogException if a log file holds an invalid entry
   * @throws IOException if a log file cannot be read
   */
  public void build() throws XLogException, IOException {
    this.tickets.clear();
    List<LocalDate> all = this.logger.days();
    this.days = all.size();
    for (LocalDate day : all) {
      for (XLoggerAdaptor.Entry e : this.logger.read(day)) {
        String id = e.attribute("ticket");
        if (id == null) continue;
        if (this.groupId != null && !this.groupId.toString().equals(e.attribute("groupid"))) continue;
        this.tickets.computeIfAbsent(id, Ticket::new).add(e);
      }
    }
  }

  /**
   * Writes {@code <summary name="" days="" tickets="">} with one {@code <ticket>} per ticket, latest first.
   *
   * @param xml the XML writer
   * @throws IOException if thrown by the writer
   */
  public void toXML(XMLWriter xml) throws IOException {
    List<Ticket> list = new ArrayList<>(this.tickets.values());
    list.sort(Comparator.comparing((Ticket t) -> t.first).reversed());
    xml.openElement("summary", true);
    xml.attribute("name", this.logger.getName());
    if (this.groupId != null) xml.attribute("groupid", this.groupId.toString());
    xml.attribute("days", this.days);
    xml.attribute("tickets", list.size());
    for (Ticket t : list) {
      xml.openElement("ticket");
      xml.attribute("id", t.id);
      if (t.title != null) xml.attribute("title", t.title);
      if (t.group != null) xml.attribute("group", t.group);
      xml.attribute("start", XLoggerAdaptor.TIME.format(t.first));
      xml.attribute("end", XLoggerAdaptor.TIME.format(t.last));
      xml.attribute("status", t.starts > 0 && t.ends >= t.starts ? "complete" : "incomplete");
      xml.attribute("events", t.events);
      xml.attribute("info", t.info);
      xml.attribute("warn", t.warn);
      xml.attribute("error", t.error);
      xml.attribute("starts", t.starts);
      xml.attribute("ends", t.ends);
      xml.closeElement();
    }
    xml.closeElement();
  }

  /** Counts for one ticket. */
  private static final class Ticket {
    private final String id;
    private @Nullable String title;
    private @Nullable String group;
    private OffsetDateTime first = OffsetDateTime.MAX;
    private OffsetDateTime last = OffsetDateTime.MIN;
    private int events, info, warn, error, starts, ends;

    Ticket(String id) {
      this.id = id;
    }

    void add(XLoggerAdaptor.Entry e) {
      this.events++;
      if (this.title == null) this.title = e.attribute("title");
      if (this.group == null) this.group = e.attribute("group");
      if (e.time.isBefore(this.first)) this.first = e.time;
      if (e.time.isAfter(this.last)) this.last = e.time;
      if (e.hasType("INFO")) this.info++;
      if (e.hasType("WARN")) this.warn++;
      if (e.hasType("ERROR")) this.error++;
      if (e.hasType("START")) this.starts++;
      if (e.hasType("END")) this.ends++;
    }
  }
}
