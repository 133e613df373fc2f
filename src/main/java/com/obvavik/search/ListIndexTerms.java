/*
 * Lists the terms of one field in one index, with the number of documents that contain each term,
 * for system administrators. The index parameter names the built-in help or urls index, or else a
 * group, which is looked up by name; an unknown group ends with a not-found error before any
 * output is written. A Lucene reader is grabbed for the chosen index and terms are written one
 * object each until the max limit is reached. The collection is closed and the reader released in
 * finally, whether reading succeeds or throws.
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
import org.apache.lucene.index.Term;
import org.obvavik.flint.Index;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.search.Terms;

/**
 * Generator which lists all the terms and their frequency for an index.
 */
@Requires(parameters={"index","field"})
@Output(types={OutputType.XML,OutputType.JSON})
@Beta
public final class ListIndexTerms implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    IndexMaster master = IndexMaster.getInstance();

    String name     = req.getParameter(StandardParameters.index);
    String field = req.getParameter(StandardParameters.field);
    long max = req.getParameter(StandardParameters.max, 1000L);
    // The max parameter defaults to 1000, and any value above 10000, or of zero or below, becomes
    // 10000, so max=0 returns up to 10000 terms rather than none.
    if (max > 10000 || max <= 0) max = 10000;
    // The assert is only checked when assertions are enabled, so it documents the required
    // parameters rather than enforcing them.
    assert name != null && field != null;

    UniversalPrinter out = res.getUniversalWriter();

    Index index;
    // The names help and urls are tested before the group lookup, so a group with either name
    // cannot be listed here.
    if ("help".equals(name))
      index = master.getHelpIndex();
    else if ("urls".equals(name))
      index = master.getURLsIndex();
    else {
      Group group = GroupRule.getGroup(db, name);
      if (group == null) {
        res.setError(GeneratorStatus.NOT_FOUND, "Invalid index "+name);
        return;
      } else {
        index = master.getIndex(db, group);
      }
    }

    out.startCollection("terms");
    out.field("field", field);

    IndexReader reader = null;
    try {
      reader = LuceneIndexQueries.grabReader(index);
      int count = 0;
      // Get the terms
      for (Term t : Terms.terms(reader, field)) {
        out.startObject("term");
        out.field("value", t.text());
        out.field("documents", reader.docFreq(t));
        out.endObject();
        // The pre-increment counts the term just written, so with max=3 the loop stops right after
        // the third term.
        if (++count >= max) break;
      }
    }
    finally {
      // Ending the collection in finally keeps the output nesting balanced even when grabbing the
      // reader or iterating the terms throws.
      out.endCollection();
      LuceneIndexQueries.releaseQuietly(index, reader);
    }

    out.flush();
  }

}
