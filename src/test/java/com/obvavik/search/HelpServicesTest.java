/*
 * Exercises the help services end to end. It checks access to the status and indexing endpoints,
 * and runs a full help reindex whose version must equal the newest help file time. It then runs
 * help searches narrowed by page and by document type, and one with a sort field that is refused.
 * File times are set by hand so the expected version is known before indexing.
 */
package com.obvavik.search;

import com.obvavik.search.help.HelpIndexVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The help services through the start: indexing the help pages, the help index status, searching help. */
class HelpServicesTest extends ServiceTestBase {

  @Test
  void indexesHelpPages() throws Exception {
    assertTrue(get("/service/get-help-index-status?user=admin").body().contains("disabled=\"false\""));
    // Only the admin user may read the help index status or start help indexing, and any other
    // user gets 403.
    assertEquals(403, get("/service/get-help-index-status?user=jsmith").status());
    assertEquals(403, get("/service/help-indexing?member=jsmith&user=jsmith").status());
    // File times in another order than the pages' own modified dates: searching.psml is the latest file
    Path help = Paths.get(System.getProperty("obvavik.webapp"), "weborganic/help");
    // The instant is cut to whole seconds so it can equal a time kept at second precision. Taking
    // off an hour keeps it in the past.
    Instant latest = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.HOURS);
    Files.setLastModifiedTime(help.resolve("searching.psml"), FileTime.from(latest));
    Files.setLastModifiedTime(help.resolve("indexing.psml"), FileTime.from(latest.minus(1, ChronoUnit.HOURS)));
    Files.setLastModifiedTime(help.resolve("admin/reindexing.psml"), FileTime.from(latest.minus(2, ChronoUnit.HOURS)));
    assertEquals(202, get("/service/help-indexing?member=admin&user=admin&clear=true").status());
    // The expected stamp is the latest file time in the default zone, to the second.
    String stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault()).format(latest);
    await("/service/search-help-index?user=jsmith&type=question&question=wildcards", stamp);
    // The status should count three documents, one for each help page given a file time above.
    await("/service/get-help-index-status?user=admin", "docs=\"3\"");
    // The help index version is the time of the latest file
    assertEquals(latest, HelpIndexVersion.getHelpIndexVersion());
  }

  @Test
  void searchesHelp() {
    get("/service/help-indexing?member=admin&user=admin");
    String q = "/service/search-help-index?user=jsmith&type=question&question=group";
    // The question matches two pages. pageid=search narrows the results to searching.psml, and
    // document_type=admin narrows them to the page under admin/.
    Response all = await(q, "total-results=\"2\"");
    assertTrue(all.body().contains("<result id=\"searching.psml\"") && all.body().contains("<result id=\"admin/reindexing.psml\""), all.body());
    Response page = get(q + "&pageid=search&format=json");
    assertTrue(page.body().contains("\"total-results\":1,") && page.body().contains("\"id\":\"searching.psml\""), page.body());
    Response admin = get(q + "&document_type=admin");
    assertTrue(admin.body().contains("total-results=\"1\"") && admin.body().contains("<result id=\"admin/reindexing.psml\""), admin.body());
    // The narrowed result carries a different ETag from the full one.
    assertNotEquals(all.etag(), admin.etag());
    Response sort = get(q + "&sortfields=pstitle");
    assertEquals(400, sort.status());
    assertTrue(sort.body().contains("Invalid sort field: pstitle"), sort.body());
    // Without a user parameter the help search is refused with 401 rather than 403.
    assertEquals(401, get("/service/search-help-index?type=question&question=group").status());
  }
}
