/*
 * Covers the indexing services: group, folder, server, single URI and XLink indexing, clearing and
 * index status, each with its permission and validation failures. It then tests the helpers
 * beneath them: the reindexing registry, the rules for which groups can be indexed, and the
 * content ID strings. Several tests edit sample files and put them back. Because indexing requests
 * answer before their work shows in search, the tests wait on later results rather than reading
 * them at once.
 */
package com.obvavik.search;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.IndexUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The indexing services through the start, then the rules they rest on. */
class IndexingServicesTest extends ServiceTestBase {

  private static final String BETA_LAB = "/service/search?group=beta-lab&user=admin&type=question&question=";

  @Test
  void groupIndexing() {
    indexAcmeDocs();
    Response found = get("/service/search?group=acme-docs&user=jsmith&type=question&question=wombat");
    assertTrue(found.body().contains("Installation Guide") && found.body().contains("Typo in step 2"), found.body());
    String indexing = "/service/group-indexing?group=acme-docs&member=jsmith&user=";
    // The same member asking to clear the index as well gets 400, and another user gets 403.
    assertEquals(400, get(indexing + "jsmith&types=document,comment&clear=true").status());
    assertEquals(403, get(indexing + "bwhite&types=document").status());
    // beta-notes has indexing disabled, which gives 400 with a message rather than 403.
    Response disabled = get("/service/group-indexing?group=beta-notes&member=admin&user=admin&types=document");
    assertEquals(400, disabled.status());
    assertTrue(disabled.body().contains("Indexing is disabled on this group."), disabled.body());
  }

  @Test
  void folderIndexingSkipsIgnoredFolders() {
    Response res = get("/service/folder-indexing?group=beta-lab&member=admin&user=admin&uri=120&types=document");
    assertEquals(202, res.status(), res.body());
    await(BETA_LAB + "quokka", "Lab Experiment");
    // indexIgnoreFolders=drafts on beta-lab
    assertTrue(get(BETA_LAB + "numbat").body().contains("total-results=\"0\""));
    assertEquals(403, get("/service/folder-indexing?group=beta-lab&member=admin&user=admin&uri=121&types=document").status());
  }

  @Test
  void serverIndexing() throws Exception {
    assertEquals(403, get("/service/server-indexing?member=jsmith&user=jsmith").status());
    // a property the plan no longer has stays in the acme catalog until the catalog is cleared
    Path plan = DATA.resolve("files/acme/team/plan.psml");
    String original = Files.readString(plan, StandardCharsets.UTF_8);
    // Changing the quarter property to stale and indexing that one URI puts psmetadata-stale into
    // the catalog.
    Files.writeString(plan, original.replace("\"quarter\"", "\"stale\""), StandardCharsets.UTF_8);
    get("/service/index-uri?group=acme-team&uri=111&user=jsmith");
    String catalog = "/service/get-catalog?group=acme-team&user=admin";
    await(catalog, "psmetadata-stale");
    Files.writeString(plan, original, StandardCharsets.UTF_8);
    // Server indexing over the acme and beta prefixes, with projects included, reindexes the
    // restored plan. The test waits for a status total of zero and for psmetadata-quarter to be
    // back in the catalog.
    Response res = get("/service/server-indexing?member=admin&user=admin&prefix=acme,beta&include=projects");
    assertEquals(202, res.status(), res.body());
    await("/service/search?group=acme-team&user=jsmith&type=question&question=echidna", "Team Plan");
    await("/service/search?group=acme-docs&user=jsmith&type=question&question=kangaroo", "api.psml");
    await("/service/index-status?ignore_group=true&user=admin", "total=\"0\"");
    await(catalog, "\"psmetadata-quarter\" tokenized=\"false\" stored=\"true\"/><field name=\"psmetadata-version\"");
  }

  @Test
  void indexURI() {
    String uri = "/service/index-uri?group=acme-docs&uri=105&user=jsmith";
    // With index=false the response carries the data itself. translate=false gives the raw text of
    // notes.txt, translate=true gives its index XML, and output=documents gives the documents
    // built from it.
    assertEquals("<indexed/>", get(uri).body());
    Response raw = get(uri + "&index=false&translate=false");
    assertTrue(raw.body().startsWith("<index-data mediatype=\"text/plain\">") && raw.body().contains("koala"), raw.body());
    Response ixml = get(uri + "&index=false&translate=true");
    assertTrue(ixml.body().contains("<field name=\"psfilename\">notes.txt</field>"), ixml.body());
    Response docs = get(uri + "&index=false&translate=true&output=documents");
    assertTrue(docs.body().contains("<field name=\"psgroupid\""), docs.body());
    // versionid selects a stored version, which appears as an untokenized psversionid field.
    Response version = get("/service/index-uri?group=acme-docs&uri=102&user=jsmith&index=false&translate=true&versionid=208");
    assertTrue(version.body().contains("<field name=\"psversionid\" tokenize=\"false\">208</field>"), version.body());
  }

  @Test
  void indexXLink() {
    String xlink = "/service/index-xlink?group=acme-docs&user=jsmith&index=false&translate=true&xl=";
    assertTrue(get(xlink + "201").body().contains("<field name=\"pstype\" tokenize=\"false\">comment</field>"));
    // astask=true indexes the XLink as a task, and an unknown XLink ID gives 403.
    Response task = get(xlink + "204&astask=true");
    assertTrue(task.body().contains(">task</field>") && task.body().contains("Screenshots replaced."), task.body());
    assertEquals(403, get(xlink + "999").status());
  }

  @Test
  void clearIndex() {
    get("/service/group-indexing?group=acme-team&member=jsmith&user=jsmith&types=document,comment,url,version&clear=true");
    String echidna = "/service/search?group=acme-team&user=jsmith&type=question&question=echidna";
    await(echidna, "Team Plan");
    // Clearing answers with the numeric group ID, 9 for acme-team, and afterwards the earlier hit
    // is gone.
    assertEquals("<index group=\"9\" cleared=\"true\"/>", get("/service/clear-index?group=acme-team&user=jsmith").body());
    await(echidna, "total-results=\"0\"");
  }

  @Test
  void indexStatus() {
    // For one group the status is just its ID element, while the server-wide form needs
    // ignore_group and the admin user.
    assertTrue(get("/service/index-status?group=acme-docs&user=jsmith").body().contains("<index groupid=\"8\"/>"));
    Response all = get("/service/index-status?ignore_group=true&user=admin&format=json");
    assertTrue(all.body().startsWith("{\"indexing\":{\"status\":{\"jobs\":{\"total\":"), all.body());
    assertEquals(403, get("/service/index-status?ignore_group=true&user=jsmith").status());
  }

  @Test
  void reindexingRegistry() {
    // The registry is a static map shared with the rest of the run, so the test stops the
    // reindexing it starts and leaves no entry for 99.
    GroupIndexReindexing.startReindexing(99L, "batch-1", true);
    assertTrue(GroupIndexReindexing.isReindexing(99L));
    assertFalse(GroupIndexReindexing.isReindexingBatch(99L, "batch-2"));
    assertTrue(GroupIndexReindexing.isReindexingBatch(99L, "batch-1"));
    // stopReindexing returns the close flag given at start. It returns false once the entry is
    // gone, because the removal then finds nothing.
    assertTrue(GroupIndexReindexing.stopReindexing(99L));
    assertFalse(GroupIndexReindexing.isReindexing(99L));
    assertFalse(GroupIndexReindexing.stopReindexing(99L));
    // isReindexing tests for null before the lookup, since ConcurrentHashMap rejects null keys.
    assertFalse(GroupIndexReindexing.isReindexing(null));
  }

  @Test
  void indexableGroups() throws Exception {
    IndexMaster master = IndexMaster.getInstance();
    try (Database db = Database.open()) {
      // Only acme-docs passes. acme, public, acme-old and beta-notes are refused, and group
      // properties with disableIndexing=true refuse acme-docs too.
      assertTrue(master.isIndexable(db, DatabaseQuery.getGroupByName(db, "acme-docs")));
      assertFalse(master.isIndexable(db, DatabaseQuery.getGroupByName(db, "acme")));
      assertFalse(master.isIndexable(db, DatabaseQuery.getGroupByName(db, "public")));
      assertFalse(master.isIndexable(db, DatabaseQuery.getGroupByName(db, "acme-old")));
      assertFalse(master.isIndexable(db, DatabaseQuery.getGroupByName(db, "beta-notes")));
      Properties disabled = new Properties();
      disabled.setProperty("disableIndexing", "true");
      assertFalse(master.isIndexable(DatabaseQuery.getGroupByName(db, "acme-docs"), disabled));
    }
  }

  @Test
  void contentIDs() {
    // A URI content ID joins the deleted flag, the URI ID and the version ID with hyphens, so
    // "false-12-3" parses back to 12 and 3. Without a version, the second value comes back null.
    assertEquals("false-12-3", IndexUtils.buildURIContentID(12L, 3L, false));
    assertArrayEquals(new Long[] {12L, 3L}, IndexUtils.getURIContentIDs("false-12-3"));
    assertArrayEquals(new Long[] {12L, null}, IndexUtils.getURIContentIDs(IndexUtils.buildURIContentID(12L, true)));
    // A comment content ID is the flag followed by the ID, as in "true-7", and isContentDeleted
    // reads the flag.
    assertTrue(IndexUtils.isContentDeleted(IndexUtils.buildCommentContentID(7L, true)));
    assertFalse(IndexUtils.isContentDeleted(IndexUtils.buildCommentContentID(7L, false)));
    assertEquals(7L, IndexUtils.getCommentContentID("true-7"));
  }
}
