// Stand-in for com.obvavik.base.logback.XLoggerAdaptor (the server's framework): writes XLoggable events to daily log files.
package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the events of a named log to {@code <webapp>/WEB-INF/logs/<name>-<yyyy-MM-dd>.log}, one file per day.
 *
 * <p>Each event is one line of XML:
 * {@code <event time="ISO" level="INFO|WARN|ERROR" groupid="" group="" ticket="" user="" title="" type="START|END">}
 * + the event's own XML (+ {@code <exception class="..">message</exception>}) + {@code </event>};
 * metadata attributes are left out when null. Events are also sent to slf4j.
 */
public class XLoggerAdaptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLoggerAdaptor.class);

  /** Format of the time attribute. */
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

  private final String name;
  private final File directory;
  private final Pattern fileName;

  /**
   * @param name the name of the log, used in the file names
   */
  public XLoggerAdaptor(String name) {
    this.name = name;
    this.directory = new File(Settings.getContextPath(), "WEB-INF/logs");
    this.fileName = Pattern.compile(Pattern.quote(name) + "-(\\d{4}-\\d{2}-\\d{2})\\.log");
  }

  /** @return the name of the log */
  public String getName() {
    return this.name;
  }

  /**
   * @param day the day
   * @return the log file for that day (it may not exist)
   */
  public File getFile(LocalDate day) {
    return new File(this.directory, this.name + "-" + day + ".log");
  }

  /** Logs an event at the INFO level. */
  public void info(XLoggable event) {
    LOGGER.info("[{}] {}", this.name, event);
    write("INFO", event, null);
  }

  /** Logs an event at the WARN level. */
  public void warn(XLoggable event) {
    LOGGER.warn("[{}] {}", this.name, event);
    write("WARN", event, null);
  }

  /** Logs an event at the ERROR level. */
  public void error(XLoggable event) {
    LOGGER.error("[{}] {}", this.name, event);
    write("ERROR", event, null);
  }

  /** Logs an event at the ERROR level, with its cause. */
  public void error(XLoggable event, Throwable cause) {
    LOGGER.error("[{}] {}", this.name, event, cause);
    write("ERROR", event, cause);
  }

  private synchronized void write(String level, XLoggable event, @Nullable Throwable cause) {
    OffsetDateTime now = OffsetDateTime.now();
    StringBuilder line = new StringBuilder(256).append("<event");
    attribute(line, "time", TIME.format(now));
    attribute(line, "level", level);
    Long groupId = event.getGroupID();
    attribute(line, "groupid", groupId == null ? null : groupId.toString());
    attribute(line, "group", event.getGroup());
    attribute(line, "ticket", event.getTicket());
    attribute(line, "user", event.getUser());
    attribute(line, "title", event.getTitle());
    XLoggable.TYPE type = event.getType();
    attribute(line, "type", type == null ? null : type.name());
    line.append('>');
    StringBuilder xml = new StringBuilder();
    try {
      event.toXMLLog(xml);
    } catch (IOException ex) {
      LOGGER.warn("Unable to write event as XML", ex);
    }
    // Line breaks become spaces so that every event stays on one line
    line.append(xml.toString().replaceAll("\r\n|[\r\n]", " "));
    if (cause != null) {
      line.append("<exception class=\"").append(XMLUtils.escapeAttValue(cause.getClass().getName())).append("\">");
      line.append(XMLUtils.escapeAttValue(String.valueOf(cause.getMessage()))).append("</exception>");
    }
    line.append("</event>\n");
    File file = getFile(now.toLocalDate());
    try {
      Files.createDirectories(this.directory.toPath());
      Files.writeString(file.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException ex) {
      LOGGER.error("Unable to write to log file {}", file, ex);
    }
  }

  /** @return the days for which a log file exists, oldest first */
  List<LocalDate> days() {
    List<LocalDate> days = new ArrayList<>();
    String[] names = this.directory.list();
    if (names != null) {
      for (String n : names) {
        Matcher m = this.fileName.matcher(n);
        if (m.matches()) days.add(LocalDate.parse(m.group(1)));
      }
    }
    days.sort(null);
    return days;
  }

  /**
   * Reads the events of a day.
   *
   * @param day the day
   * @return the events in the order they were logged, empty if there is no log for that day
   * @throws XLogException if a line is not an event
   * @throws IOException if the file cannot be read
   */
  List<Entry> read(LocalDate day) throws IOException {
    File file = getFile(day);
    List<Entry> entries = new ArrayList<>();
    if (!file.isFile()) return entries;
    List<String> lines;
    synchronized (this) {
      lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }
    try {
      XMLReader reader = XMLHelpers.safeXMLReader();
      reader.setErrorHandler(new DefaultHandler());
      int n = 0;
      for (String line : lines) {
        n++;
        if (line.isBlank()) continue;
        Entry entry = new Entry(line);
        reader.setContentHandler(entry);
        try {
          reader.parse(new InputSource(new StringReader(line)));
          entry.time = OffsetDateTime.parse(String.valueOf(entry.attribute("time")), TIME);
        } catch (SAXException | DateTimeParseException ex) {
          throw new XLogException("Invalid event at line " + n + " of " + file.getName() + ": " + ex.getMessage(), ex);
        }
        entries.add(entry);
      }
    } catch (SAXException ex) {
      throw new XLogException("Unable to read " + file.getName(), ex);
    }
    return entries;
  }

  private static void attribute(StringBuilder xml, String name, @Nullable String value) {
    if (value != null) xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value)).append('"');
  }

  /** One logged event, as read back from a log file. */
  static final class Entry extends DefaultHandler {

    /** The event line, a well-formed XML element. */
    final String xml;
    /** When it was logged. */
    OffsetDateTime time = OffsetDateTime.MIN;
    private @Nullable Attributes attributes;

    Entry(String xml) {
      this.xml = xml;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if (this.attributes == null) this.attributes = new AttributesImpl(atts);
    }

    /** @return the value of a metadata attribute of the event, null if absent */
    @Nullable String attribute(String name) {
      return this.attributes == null ? null : this.attributes.getValue(name);
    }

    /** @return whether the event has that level or type (case-insensitive) */
    boolean hasType(String type) {
      return type.equalsIgnoreCase(attribute("level")) || type.equalsIgnoreCase(attribute("type"));
    }
  }
}
