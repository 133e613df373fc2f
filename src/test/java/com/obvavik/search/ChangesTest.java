/*
 * Drives the change callbacks under /changes/ and checks the search results that follow. One test
 * edits a stored document file, then modifies, deletes and re-creates content, first directly and
 * then through a named batch, and restores the file on the way. The other test creates, renames
 * and deletes a group and watches its index directory appear, vanish and return.
 */
package com.obvavik.search;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The index follows content changes: the server's callbacks through /changes/, as it calls them. */
class ChangesTest extends ServiceTestBase {

  private static final String BETA_LAB = "/service/search?group=beta-lab&user=admin&type=question&question=";

  private static final String ACME_DOCS = "/service/search?group=acme-docs&user=jsmith&type=question&question=";

  private static final String ONE = "total-results=\"1\"";

  private static final String NONE = "total-results=\"0\"";

  @Test
  void documentsCommentsAndBatches() throws Exception {
    // The acme-docs comment deleted and restored below has to be in the index before the test
    // starts.
    indexAcmeDocs();
    get("/service/group-indexing?group=beta-lab&member=admin&user=admin&types=document");
    await(BETA_LAB + "quokka", ONE);
    // the stored file is read again when the document is indexed
    Path file = DATA.resolve("files/beta/lab/experiment.psml");
    String original = Files.readString(file, StandardCharsets.UTF_8);
    Files.writeString(file, original.replace("quokka", "quokka and a bilby"), StandardCharsets.UTF_8);
    // The callback answers with its own name and the number of listeners that received it.
    assertEquals("<changes callback=\"modifyURI\" listeners=\"1\"/>", get("/changes/modifyURI?uri=121").body());
    await(BETA_LAB + "bilby", ONE);
    get("/changes/deleteDocument?uri=121");
    await(BETA_LAB + "quokka", NONE);
    get("/changes/deleteComment?xlink=201");
    await(ACME_DOCS + "misspelt", NONE);
    // a batch indexes its items when it completes: the document as stored again, the comment back
    Files.writeString(file, original, StandardCharsets.UTF_8);
    get("/changes/startBatch?batch=restore");
    get("/changes/modifyURI?uri=121&batch=restore");
    get("/changes/createComment?xlink=201&batch=restore");
    get("/changes/completeBatch?batch=restore");
    // The file was restored before the batch, so the reindexed document holds the original word
    // and no longer the added one.
    await(BETA_LAB + "quokka", ONE);
    await(ACME_DOCS + "misspelt", "Typo in step 2");
    assertTrue(get(BETA_LAB + "bilby").body().contains(NONE));
    // The batch named restore has already completed, so completing it a second time is refused
    // with 400.
    assertEquals(400, get("/changes/completeBatch?batch=restore").status());
  }

  @Test
  void groups() {
    Path index = Paths.get(System.getProperty("obvavik.webapp"), "WEB-INF/state/index/6");
    get("/changes/createGroup?group=member-cjones");
    assertTrue(Files.isDirectory(index));
    get("/changes/renameGroup?group=member-cjones&name=member-carl");
    // After the rename, a search under the old group name still answers 200.
    assertEquals(200, get("/service/search?group=member-cjones&user=admin&type=question&question=x").status());
    get("/changes/deleteGroup?group=member-cjones");
    assertFalse(Files.exists(index));
    // a removed index is opened anew
    get("/changes/createGroup?group=member-cjones");
    assertTrue(Files.isDirectory(index));
  }
}
