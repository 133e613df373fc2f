package com.obvavik.search;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The external URLs are indexed from their descriptor (no fetching) and found in the groups that refer to them. */
class URLIndexingTest extends ServiceTestBase {

  @Test
  void urlIndexing() {
    // Indexing requested as jsmith must be refused with 403, so only the admin request below
    // starts indexing.
    assertEquals(403, get("/service/url-indexing?member=jsmith&user=jsmith").status());
    Response res = get("/service/url-indexing?member=admin&user=admin");
    // A 202 whose body starts with a thread element means indexing runs on after the response, so
    // the search below waits for its result.
    assertEquals(202, res.status(), res.body());
    assertTrue(res.body().startsWith("<url-indexing><thread "), res.body());
    // 140 "Wombat facts" is referred to by the guide in acme-docs
    Response found = await("/service/search?group=acme-docs&user=jsmith&type=question&question=facts", "<result id=\"140\"");
    // The url pstype shows that result 140 is the indexed URL itself, not the guide that refers to
    // it.
    assertTrue(found.body().contains("<field name=\"pstype\">url</field>"), found.body());
  }
}
