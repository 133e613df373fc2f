package com.obvavik.search;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** About through the start: group index versions counted from the data. */
class AboutTest extends ServiceTestBase {

  @Test
  void countsIndexVersions() {
    Response all = get("/service/about");
    assertEquals(200, all.status());
    assertTrue(all.body().contains("<groups prefix=\"\" current=\"1\" old=\"2\" obsolete=\"1\"/>"), all.body());
    assertTrue(all.body().contains("<urls version=\"7\"/>"), all.body());
    Response acme = get("/service/about?include=personal&prefix=acme&format=json");
    assertTrue(acme.body().contains("\"groups\":{\"prefix\":\"acme\",\"current\":1,\"old\":1,\"obsolete\":0}"), acme.body());
    assertTrue(acme.body().contains("\"personal-groups\":{\"current\":1,\"old\":1,\"obsolete\":1}"), acme.body());
    assertTrue(!acme.body().contains("urls"), acme.body());
  }
}
