// Stand-in for com.obvavik.base.logback.GetDailyLog (the server's framework): the service returning one day of a log.
package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the events logged on one day by the logger of {@link #getLogger()}, for administrators:
 * {@code <log name="" date="yyyy-MM-dd" total="">} with one {@code <event>} per event.
 * The day is the {@code date} parameter (yyyy-MM-dd), today by default.
 */
public abstract class GetDailyLog implements Generator, SingleCheck {

  /** @return the logger whose log is returned */
  public abstract XLoggerAdaptor getLogger();

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date);
    LocalDate day;
    try {
      day = date == null || date.isEmpty() || "today".equals(date) ? LocalDate.now() : LocalDate.parse(date);
    } catch (DateTimeParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "', expected yyyy-MM-dd");
      return;
    }
    XLoggerAdaptor logger = getLogger();
    List<XLoggerAdaptor.Entry> events = logger.read(day);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("log", true);
    xml.attribute("name", logger.getName());
    xml.attribute("date", day.toString());
    xml.attribute("total", events.size());
    for (XLoggerAdaptor.Entry e : events) {
      xml.writeXML(e.xml);
    }
    xml.closeElement();
    xml.flush();
  }
}
