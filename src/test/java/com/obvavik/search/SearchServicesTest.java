/*
 * Tests the search services on the sample content: question and predicate searches with their
 * output formats, searches across groups and the fields refused there, auto-complete and
 * auto-suggest. It also covers listing indexes, fields and terms, the catalog, and synonyms.
 * indexSamples and assertHas are shared with SearchQueryRulesTest, and assertHas shows the whole
 * body when a part is missing.
 */
package com.obvavik.search;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The search services through the start, on the indexed sample content of acme-docs and acme-team. */
class SearchServicesTest extends ServiceTestBase {

  static final String DOCS = "/service/search?group=acme-docs&user=jsmith&type=question&question=";

  /** Indexes acme-docs, and acme-team unless its index already holds the plan and its version. */
  static void indexSamples() {
    indexAcmeDocs();
    String echidna = "/service/search?group=acme-team&user=jsmith&type=question&question=echidna";
    // Other tests share the index, so acme-team is reindexed only when this search does not
    // already give two results.
    if (!get(echidna).body().contains("total-results=\"2\"")) {
      get("/service/group-indexing?group=acme-team&member=jsmith&user=jsmith&types=document,comment,version");
      await(echidna, "total-results=\"2\"");
    }
    // Waits for the acme-team status total to reach zero, whether or not indexing was started
    // here.
    await("/service/index-status?group=acme-team&user=jsmith", "total=\"0\"");
  }

  static void assertHas(Response res, String... parts) {
    // The message is built by a supplier, so the body is only concatenated when the assertion
    // fails.
    for (String part : parts) assertTrue(res.body().contains(part), () -> "No '" + part + "' in " + res.body());
  }

  @Test
  void search() {
    indexSamples();
    // The predicate is used as given, with defaultfield naming the field for bare terms, and
    // numeric fields come back with their type.
    Response predicate = get("/service/search?group=acme-docs&user=jsmith&predicate=wombat&defaultfield=pscontent");
    assertHas(predicate, "predicate=\"+pscontent:wombat", "<result id=\"102\"", "<result id=\"201\"",
        "<field name=\"psgroupid\" numeric-type=\"long\">8</field>");
    // With AND only 202 holds both words, while with OR 104 matches as well.
    assertHas(get(DOCS + "kangaroo%20paging&questionfields=pscontent&questionoperator=AND"),
        "total-results=\"1\"", "<result id=\"202\"");
    assertHas(get(DOCS + "kangaroo%20paging&questionfields=pscontent&questionoperator=OR"),
        "<result id=\"202\"", "<result id=\"104\"");
    assertHas(get(DOCS + "wombt&suggestsize=5"), "<suggestion question=\"wombat\"", "total-results=\"0\"");
    assertTrue(get(DOCS + "kangaroo&format=json").body().startsWith("{\"search\":{\"indexes\":\"urls,8\""));
    assertEquals("ID,Title\r\n104,API Reference\r\n",
        get(DOCS + "kangaroo&filters=pstype:document&format=csv&columns=psid,pstitle").body());
    Response invalid = get("/service/search?group=acme-docs&user=jsmith&predicate=pstitle:(guide");
    assertEquals(400, invalid.status());
    assertHas(invalid, "<error id=\"5379\">Invalid predicate pstitle:(guide");
  }

  @Test
  void globalSearches() {
    indexSamples();
    String question = "&type=question&question=echidna%20command&questionoperator=OR";
    // All three scopes cover both sample groups: all groups for a member, an explicit group list,
    // and searchgroups=all for the admin user. The last scope for a non-admin gets 403.
    for (String scope : new String[] {"allgroups=true&group=acme-docs&member=jsmith&user=jsmith",
        "groups=acme-docs,acme-team&member=jsmith&user=jsmith", "group=acme&searchgroups=all&member=admin&user=admin"}) {
      assertHas(get("/service/search?" + scope + question), "indexes=\"urls,8,9\"", "<result id=\"111\"", "<result id=\"102\"");
    }
    assertEquals(403, get("/service/search?group=acme&searchgroups=all&member=jsmith&user=jsmith" + question).status());
    // Naming a group the user cannot access returns an error naming that group.
    assertHas(get("/service/search?groups=acme-docs,beta-lab&member=jsmith&user=jsmith" + question),
        "<error id=\"5377\">Access denied for group: beta-lab</error>");
    String global = "/service/search?allgroups=true&member=jsmith&user=jsmith";
    // Across all groups, psproperty-, psinline- and psblock- fields are refused in predicates,
    // default fields, question fields, filters and ranges alike.
    for (String refused : new String[] {"&predicate=psproperty-x:y", "&defaultfield=psproperty-x",
        question + "&questionfields=pstitle,psproperty-x", question + "&filters=%2Bpsinline-x:y", question + "&ranges=psblock-x:[1;2]"}) {
      Response res = get(global + refused);
      assertEquals(400, res.status(), refused);
      assertHas(res, "<error id=\"5382\">");
    }
  }

  @Test
  void autoComplete() {
    indexSamples();
    String complete = "/service/auto-complete?group=acme-docs&user=jsmith&term=";
    assertHas(get(complete + "wom"), "<term field=\"pscontent\" text=\"wombat\" prefix=\"true\"/>");
    // 9 letters: two edits allowed
    assertHas(get(complete + "inztalxer&format=json"), "{\"field\":\"pscontent\",\"text\":\"installer\",\"prefix\":\"false\"}");
    assertEquals("<autocomplete term=\"wombta\"/>", get(complete + "wombta&prefix_only=true").body());
    // An empty term gives 400 but still returns an autocomplete element flagged no-term.
    Response empty = get(complete);
    assertEquals(400, empty.status());
    assertEquals("<autocomplete term=\"\" no-term=\"true\"/>", empty.body());
  }

  @Test
  void autoSuggest() {
    indexSamples();
    String suggest = "/service/auto-suggest?group=acme-docs&user=jsmith&term=";
    // The term is expanded to the indexed title word it starts, installation, and joined with the
    // group restriction.
    assertHas(get(suggest + "inst"), "predicate=\"+(#(psgroupname:acme-docs)) +((+(pstitle:installation)))\"", "<result id=\"102\"");
    Response filtered = get(suggest + "re&fields=pstitle&filters=pstype:document&results=1&format=json");
    // results=1 sets the page size, so the two title matches fill two pages.
    assertHas(filtered, "\"indexes\":\"8\"", "\"page-size\":1,\"total-pages\":2,\"total-results\":2");
    assertHas(get(suggest + "inst&filters=psgroupid:abc"), "<result id=\"102\"");
    Response empty = get(suggest);
    assertEquals(400, empty.status());
    assertHas(empty, "Empty search term");
  }

  @Test
  void listIndexesFieldsAndTerms() {
    indexSamples();
    // Index listing is for the admin user only and pages by page and pagesize, and page two of
    // size two holds acme-docs and acme-team.
    assertHas(get("/service/list-indexes?user=admin"), "<index id=\"help\"", "<index id=\"acme-docs\" group=\"acme-docs\"");
    assertHas(get("/service/list-indexes?user=admin&page=2&pagesize=2&format=json"),
        "\"page\":2,\"pagesize\":2", "\"id\":\"acme-docs\"", "\"id\":\"acme-team\"");
    assertEquals(403, get("/service/list-indexes?user=jsmith").status());
    assertHas(get("/service/list-index-fields?index=acme-team&user=admin"), "<field name=\"psmetadata-quarter\" documents=\"");
    // max terms, no more
    Response terms = get("/service/list-index-terms?index=acme-docs&field=pstype&max=2&user=admin");
    assertTrue(terms.body().startsWith("<terms field=\"pstype\"><term value=\"comment\" documents=\""), terms.body());
    // Splitting on the term tag yields one more piece than there are terms, hence the minus one.
    assertEquals(2, terms.body().split("<term ").length - 1, terms.body());
    for (String list : new String[] {"list-index-fields?index=nosuch", "list-index-terms?field=pstype&index=nosuch"}) {
      Response res = get("/service/" + list + "&user=admin");
      assertEquals(404, res.status());
      assertEquals("<error>Invalid index nosuch</error>", res.body());
    }
  }

  @Test
  void getCatalog() {
    indexSamples();
    assertHas(get("/service/get-catalog?group=acme-docs&user=jsmith"), "<catalog name=\"acme\">",
        "<field name=\"psgroupid\" tokenized=\"false\" stored=\"true\" numeric-type=\"long\" doc-values=\"sorted-numeric\"/>");
    // A user outside the group gets 403, and a request naming no group gets 400.
    assertEquals(403, get("/service/get-catalog?group=acme-docs&user=bwhite").status());
    assertEquals(400, get("/service/get-catalog?user=admin").status());
  }

  @Test
  void saveSynonyms() {
    indexSamples();
    String save = "/service/save-synonyms?group=acme-docs&user=jsmith";
    // The finally block saves an empty list so later tests never see the synonym, even when an
    // assertion fails.
    try {
      assertEquals("<synonyms><word value=\"marsupial\" synonyms=\"wombat,kangaroo\"/></synonyms>",
          get(save + "&synonyms=marsupial:wombat,kangaroo").body());
      assertHas(get(DOCS + "marsupial"), "Synonym(pscontent:kangaroo pscontent:marsupial pscontent:wombat)",
          "<result id=\"102\"", "<result id=\"104\"");
      assertHas(get(save), "<word value=\"marsupial\"");
    } finally {
      assertEquals("<synonyms/>", get(save + "&synonyms=").body());
    }
    assertFalse(get(DOCS + "marsupial").body().contains("<result "));
    assertEquals(403, get("/service/save-synonyms?group=acme-docs&user=bwhite&synonyms=a:b").status());
    // Saving synonyms for beta-lab fails with 500 because no synonyms file is found for it.
    Response noTemplate = get("/service/save-synonyms?group=beta-lab&user=admin&synonyms=a:b");
    assertEquals(500, noTemplate.status());
    assertHas(noTemplate, "Failed to find synonyms file for owner directory null");
  }
}
