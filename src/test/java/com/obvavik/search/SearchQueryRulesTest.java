/*
 * Checks how search query parameters are parsed and applied on the indexed sample content. It
 * covers plus and minus prefixes on filters, ranges with an included or excluded end, numeric
 * typing, and field, range and interval facets. It also covers flexible facets, the facet size
 * limit, sort fields and paging. Most queries reuse THE, which drops URLs and document 107 so the
 * result set stays at eight items.
 */
package com.obvavik.search;

import org.junit.jupiter.api.Test;

import static com.obvavik.search.SearchServicesTest.DOCS;
import static com.obvavik.search.SearchServicesTest.assertHas;
import static com.obvavik.search.SearchServicesTest.indexSamples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The query rules the search services rest on: filters, ranges, facets, intervals, sorting and paging. */
class SearchQueryRulesTest extends ServiceTestBase {

  /** Matches 102, 104, 105, 106 (documents), 201, 202, 204 (comments) and 204 (task) in acme-docs; 107 is archived. */
  private static final String THE = DOCS + "the&filters=-pstype:url,-psid:107";

  @Test
  void filtersAndRanges() {
    indexSamples();
    // %2B is an encoded plus that makes the filter a must clause, and a leading minus makes it
    // must_not.
    Response mustAndNot = get(DOCS + "the&filters=%2Bpstype:document,-psdocumenttype:manual,-psid:107");
    assertHas(mustAndNot, "<term text=\"document\" occur=\"must\"/>", "<term text=\"manual\" occur=\"must_not\"/>", "total-results=\"3\"");
    assertFalse(mustAndNot.body().contains("<result id=\"102\""));
    // either type, created from 11 January (included) to 5 February (excluded)
    Response range = get(DOCS + "the&filters=pstype:document,pstype:task&ranges=pscreateddate:[2026-01-11;2026-02-05%7D");
    assertHas(range, "max=\"2026-02-05T00:00:00+00:00\" max-included=\"false\"", "total-results=\"3\"",
        "<result id=\"104\"", "<result id=\"105\"", "<result id=\"106\"");
    // psgroupid is numeric in the catalog, so its filter is typed numeric and its range long. Only
    // group 9 remains, giving two results that include the plan version.
    Response numeric = get("/service/search?groups=acme-docs,acme-team&member=jsmith&user=jsmith&type=question&question=the"
        + "&filters=%2Bpsgroupid:9&ranges=psgroupid:[9;20]");
    assertHas(numeric, "<filter field=\"psgroupid\" type=\"numeric\">", "<range field=\"psgroupid\" type=\"long\"",
        "total-results=\"2\"", "<result id=\"111#version\"");
    // without a numeric type in the catalog, numbers on both sides still make numeric ranges
    assertHas(get(THE + "&ranges=psmetadata-x:[9;20],psmetadata-y:[1.5;2.5]"),
        "<range field=\"psmetadata-x\" type=\"long\"", "<range field=\"psmetadata-y\" type=\"float\"");
  }

  @Test
  void facetsAndIntervals() {
    indexSamples();
    // Three bounds on pscreateddate make two adjacent ranges. The %7C1M step on psmodifieddate
    // splits its span into intervals, and psmetadata-* facets each matching dynamic field.
    Response res = get(THE + "&facets=pstype,psmetadata-*,pscreateddate:[2026-01-01;2026-02-01;2026-03-01],"
        + "psmodifieddate:[2026-01-01T00:00:00Z;2026-03-01T00:00:00Z%7C1M]");
    // Only the last range includes its upper bound, so a value on the shared bound is counted
    // once.
    assertHas(res, "<term text=\"document\" cardinality=\"4\"/><term text=\"comment\" cardinality=\"3\"/><term text=\"task\" cardinality=\"1\"/>",
        "<facet name=\"psmetadata-audience\"", "<facet name=\"psmetadata-version\"",
        "<range min=\"2026-02-01T00:00:00+00:00\" max=\"2026-03-01T00:00:00+00:00\" include-min=\"true\" include-max=\"true\" cardinality=\"5\"/>"
        + "<range min=\"2026-01-01T00:00:00+00:00\" max=\"2026-02-01T00:00:00+00:00\" include-min=\"true\" include-max=\"false\" cardinality=\"3\"/>",
        "type=\"interval\" flexible=\"false\" datatype=\"datetime\" total-intervals=\"2\">"
        + "<interval min=\"2026-02-01T00:00:00+00:00\" max=\"2026-03-01T00:00:00+00:00\" include-min=\"true\" include-max=\"true\" cardinality=\"6\"/>");
    // a dynamic facet without values in these results is left out
    assertFalse(res.body().contains("psmetadata-quarter"));
    // bounds as indexed are compared as they are
    assertHas(get(THE + "&facets=pscreateddate:[20260101000000;20260201000000]"),
        "<remaining-range cardinality=\"5\"/>"
        + "<range min=\"20260101000000\" max=\"20260201000000\" include-min=\"true\" include-max=\"true\" cardinality=\"3\"/>");
    // a flexible facet leaves out the filters on its own field
    assertHas(get(DOCS + "the&filters=%2Bpstype:document,-psdocumenttype:manual,-psid:107&facets=pstype&facetsize=1&flexiblefacets=psdocumenttype"),
        "<facet name=\"pstype\" type=\"field\" flexible=\"false\" datatype=\"string\" has-results=\"true\" total-terms=\"1\">",
        "<facet name=\"psdocumenttype\" type=\"field\" flexible=\"true\" datatype=\"string\" has-results=\"true\" total-terms=\"3\">");
    // The plain interval facet keeps the group filter and counts the two group 9 items between 5
    // and 10. The flexible range facet drops the filter and counts the eight group 8 items from 1
    // up to, but not including, 9.
    assertHas(get("/service/search?groups=acme-docs,acme-team&member=jsmith&user=jsmith&type=question&question=the"
        + "&filters=%2Bpsgroupid:9,-pstype:url,-psid:107&facets=psgroupid:[0;10%7C5]&flexiblefacets=psgroupid:[1;9;20]"),
        "<range min=\"1\" max=\"9\" include-min=\"true\" include-max=\"false\" cardinality=\"8\"/>",
        "total-intervals=\"1\"><interval min=\"5\" max=\"10\" include-min=\"true\" include-max=\"true\" cardinality=\"2\"/>");
    // decimal intervals without a numeric type in the catalog
    assertHas(get(THE + "&facets=psmetadata-version:[1.5;3.5%7C1.0]"), "<facet name=\"psmetadata-version\" start=\"1.5\" end=\"3.5\" type=\"interval\"");
    // A facet size of 1001 is ignored with a warning instead of failing the request.
    assertHas(get(THE + "&facets=pstype&facetsize=1001"), "warning=\"facetsize 1001 is ignored");
    // psgroupid is numeric, so a plain or flexible facet on it with no bounds is refused with 400.
    for (String illegal : new String[] {"facets=psgroupid", "flexiblefacets=psgroupid"}) {
      Response bad = get(THE + "&" + illegal);
      assertEquals(400, bad.status());
      assertEquals("<error id=\"25862\">Illegal numeric facet: psgroupid</error>", bad.body());
    }
  }

  @Test
  void sortingAndPaging() {
    indexSamples();
    // Eight results at three per page make three pages, and page two holds results four to six,
    // most recently modified first.
    Response page = get(THE + "&sortfields=-psmodifieddate&pagesize=3&page=2");
    assertHas(page, "<sortfield field=\"psmodifieddate\" type=\"STRING\" reverse=\"true\"/>",
        "<results page=\"2\" page-size=\"3\" total-pages=\"3\" total-results=\"8\" first-result=\"4\" last-result=\"6\">");
    assertTrue(page.body().matches("(?s).*<result id=\"106\".*<result id=\"201\".*<result id=\"102\".*"), page.body());
    // Sorting by group and then by reverse creation date, one per page, puts item 204 first.
    assertHas(get(THE + "&sortfields=psgroupid,-pscreateddate&pagesize=1"), "<result id=\"204\"");
    Response invalid = get(THE + "&sortfields=pstitle");
    assertEquals(400, invalid.status());
    assertEquals("<error id=\"5380\">Invalid sort field: pstitle</error>", invalid.body());
  }
}
