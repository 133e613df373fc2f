/*
 * Indexes acme-docs, finds its ticket in the summary log, then reads that ticket's events: a
 * start, a job for content 104, and a completion with no event after it. It also checks that a
 * malformed date is refused and that the summary marks the ticket complete. The server-wide and
 * daily logs are open to the admin user only.
 */
package com.obvavik.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The index log services through the start: the events logged while indexing acme-docs, read back. */
class LogServicesTest extends ServiceTestBase {

  @Test
  void readsIndexLog() {
    indexAcmeDocs();
    String summary = get("/service/view-summary-logs?group=acme-docs&user=jsmith").body();
    // The ticket ID comes from the summary entry titled for the acme-docs indexing and is reused
    // to read that ticket's log.
    Matcher m = Pattern.compile("<ticket id=\"([^\"]+)\" title=\"Indexing group acme-docs\"").matcher(summary);
    assertTrue(m.find(), summary);
    String ticket = m.group(1);
    String log = "/service/get-ticket-log?group=acme-docs&user=jsmith&ticket=" + ticket;
    // The batch ends once all its jobs are done: its end event is logged after the last job
    String events = await(log, "<job type=\"COMPLETE\" batch=\"" + ticket + "\" created=").body();
    assertTrue(events.contains("<job type=\"START\" batch=\"" + ticket + "\"") && events.contains("contentid=\"104\""), events);
    // Searching from the COMPLETE job onwards must find no further event.
    assertTrue(events.indexOf("<event", events.indexOf("<job type=\"COMPLETE\" batch=")) < 0, events);
    // A date written with slashes is refused with 400.
    assertEquals(400, get(log + "&date=10/12/2026").status());
    summary = get("/service/view-summary-logs?group=acme-docs&user=jsmith").body();
    assertTrue(Pattern.compile("<ticket id=\"" + ticket + "\"[^>]* status=\"complete\"").matcher(summary).find(), summary);
    assertTrue(get("/service/view-summary-logs?ignore_group=true&user=admin").body().contains("<ticket id=\"" + ticket + "\""));
    assertEquals(403, get("/service/view-summary-logs?ignore_group=true&user=jsmith").status());
    Response daily = get("/service/get-daily-index-log?user=admin");
    assertTrue(daily.body().startsWith("<log name=\"Index\"") && daily.body().contains("ticket=\"" + ticket + "\""), daily.body());
    assertEquals(403, get("/service/get-daily-index-log?user=jsmith").status());
  }
}
