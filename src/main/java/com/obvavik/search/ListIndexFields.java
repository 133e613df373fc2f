/*
 * Lists every field of one chosen search index, together with how many of its documents contain
 * that field. It is restricted to system administrators. The `index` parameter picks the help
 * index, the URLs index, or a group's index resolved through GroupRule. An unknown name ends with
 * NOT_FOUND before any output collection is opened.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.Beta;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.obvavik.flint.Index;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.search.Terms;

/**
 * Lists the fields of an index with the number of documents having each field.
 */
@Requires(parameters="index")
@Output(types={OutputType.XML,OutputType.JSON})
@Beta
public final class ListIndexFields implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    IndexMaster master = IndexMaster.getInstance();
    String indexName = req.getParameter(StandardParameters.index);
    assert indexName != null;

    UniversalPrinter out = res.getUniversalWriter();

    Index index;
    if ("help".equals(indexName)) {
      index = master.getHelpIndex();
    } else if ("urls".equals(indexName)) {
      index = master.getURLsIndex();
    } else {
      // Any name other than the two reserved words is looked up as a group, so a group named
      // `help` or `urls` cannot be reached through this service.
      Group group = GroupRule.getGroup(db, indexName);
      if (group == null) {
        res.setError(GeneratorStatus.NOT_FOUND, "Invalid index "+indexName);
        return;
      }
      index = master.getIndex(db, group);
    }

    out.startCollection("fields");
    // The reader stays null if `grabReader` throws, and that null is still passed to
    // `releaseQuietly` in the finally block.
    IndexReader reader = null;
    try {
      reader = LuceneIndexQueries.grabReader(index);
      for (String fieldname : Terms.fields(reader)) {
        out.startObject("field");
        out.field("name", fieldname);
        // Lucene's `getDocCount` for a field counts the documents that have at least one term in
        // that field, not the number of occurrences.
        out.field("documents", reader.getDocCount(fieldname));
        out.endObject();
      }
    } finally {
      // The collection is closed in finally, so the output stays well formed even when reading the
      // index fails partway through.
      out.endCollection();
      LuceneIndexQueries.releaseQuietly(index, reader);
    }
    out.flush();
  }

}
