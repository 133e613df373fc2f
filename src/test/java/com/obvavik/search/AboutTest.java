/*
 * Checks the about service against the indexed sample groups. The XML form counts the group index
 * versions for the empty prefix and reports the URL index version. The JSON form, filtered by a
 * prefix and including personal groups, leaves the URL index out.
 */
package com.obvavik.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** About through the start: group index versions counted from the data (other tests may reindex groups). */
class AboutTest extends ServiceTestBase {

  @Test
  void countsIndexVersions() {
    Response all = get("/service/about");
    assertEquals(200, all.status());
    // Each capture holds a single digit, so the pattern stops matching once any count reaches ten.
    Matcher groups = Pattern.compile("<groups prefix=\"\" current=\"(\\d)\" old=\"(\\d)\" obsolete=\"(\\d)\"/>").matcher(all.body());
    assertTrue(groups.find(), all.body());
    // acme-docs, acme-team, beta-lab, beta-notes
    assertEquals(4, Integer.parseInt(groups.group(1)) + Integer.parseInt(groups.group(2)) + Integer.parseInt(groups.group(3)));
    assertTrue(all.body().contains("<urls version=\"7\"/>"), all.body());
    Response acme = get("/service/about?include=personal&prefix=acme&format=json");
    assertTrue(acme.body().contains("\"obsolete\":0},\"personal-groups\":{\"current\":1,\"old\":1,\"obsolete\":1}"), acme.body());
    assertFalse(acme.body().contains("urls"), acme.body());
  }
}
