/*
 * Lists indexes with their reader statistics for system administrators, one page at a time. Group
 * indexes are found by scanning the web application's index state folder for directories named
 * with digits, looking up each name as a group id, and keeping the groups that are not personal
 * and, unless archived ones are requested, neither archived nor projects, sorted by name. The help
 * and urls indexes appear only on the first page and take two of its slots, so the group offsets
 * shift by two. When one index fails to load, the error is logged and written as an error field on
 * that entry, and the listing goes on.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.Beta;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexMaster;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.apache.lucene.index.IndexReader;
import org.obvavik.berlioz.util.ISO8601;
import org.obvavik.flint.Index;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator which lists all current indexes.
 */
@Output(types = {OutputType.XML, OutputType.JSON})
@Beta
public final class ListIndexes implements Generator, SingleCheck {

  /**
   * Accepts index folders (directories named with digits only)
   */
  private static final FileFilter INDEX_FOLDERS = file -> file.isDirectory() && Strings.isDigits(file.getName());

  /**
   * To log messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListIndexes.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    IndexMaster master = IndexMaster.getInstance();
    boolean includeInactive = req.getParameter(StandardParameters.archived, false);
    long page = req.getParameter(StandardParameters.page, 1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, 100L);

    // The offset
    int start = (int) ((page - 1) * pagesize) - (page == 1 ? 0 : 2);
    int end = (int) (start + pagesize) - (page == 1 ? 2 : 0);

    ServletContext context = req.getHttpServletRequest().getServletContext();
    List<Group> groups = getGroups(context, includeInactive, db);

    // Start output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("indexes");
    out.field("page", page);
    out.field("pagesize", pagesize);
    // The total adds 2 for the help and urls indexes, which are not in the group list.
    out.field("total", groups.size()+2);
    // With 150 groups and pagesize 100, page 1 has end 98 and reports more, while page 2 has end
    // 198 and does not.
    out.field("has-more", end < groups.size());
    out.startCollection("indexes", OutputPrinter.CollectionOption.JSON_ONLY);

    // Output other indexes
    if (page == 1) {
      out.startObject("index");
      out.field("id", "help");
      // The try wraps each fixed index so a failure only adds an error field, and the finally ends
      // the object so the output stays well formed.
      try {
        outputIndex(master.getHelpIndex(), out);
      } catch (Exception ex) {
        LOGGER.error("Failed to load help index", ex);
        out.field("error", ex.getMessage());
      } finally {
        out.endObject();
      }
      out.startObject("index");
      out.field("id", "urls");
      try {
        outputIndex(master.getURLsIndex(), out);
      } catch (Exception ex) {
        LOGGER.error("Failed to load urls index", ex);
        out.field("error", ex.getMessage());
      } finally {
        out.endObject();
      }
    }

    // Output group indexes for this page
    int passed = 0;
    for (Group group : groups) {
      passed++;
      // passed is a 1-based count, so groups with a 0-based position below start are skipped and
      // the loop stops once the position reaches end.
      if (passed -1 < start) continue;
      if (passed > end) break;

      GroupIndex index = master.getIndex(db, group);
      out.startObject("index");
      out.field("id", group.getName());
      out.field("group", group.getName());
      try {
        outputIndex(index, out);
      } catch (Exception ex) {
        LOGGER.error("Failed to load index with name {}", group.getName(), ex);
        out.field("error", ex.getMessage());
      } finally {
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Any exception from grabbing the reader or reading its statistics propagates to the caller,
  // which reports it on the entry; the reader is released in finally either way. last-modified is
  // written only when the index reports a positive last-used time.
  private void outputIndex(Index index, UniversalPrinter out) {
    IndexReader reader = null;
    try {
      reader = LuceneIndexQueries.grabReader(index);
      long lastUsed = index.getIndexIO().getLastTimeUsed();
      if (lastUsed > 0)
        out.field("last-modified", ISO8601.DATETIME.format(lastUsed));
      out.field("deletions", Boolean.toString(reader.hasDeletions()));
      out.field("documents", reader.numDocs());
      out.field("max-doc", reader.maxDoc());
    } finally {
      LuceneIndexQueries.releaseQuietly(index, reader);
    }
  }

  // Builds the group list from the index folders on disk, not from the database, so a group
  // without an index folder is never listed.
  private List<Group> getGroups(ServletContext context, boolean includeInactive, Database db)
      throws QueryFailedException {
    File indexFolder = new File(context.getRealPath("/"), "/WEB-INF/state/index");
    File[] files = indexFolder.listFiles(INDEX_FOLDERS);
    // listFiles returns null when the folder does not exist or cannot be read, and then the
    // returned list is empty.
    List<String> indexes = files == null? null : Arrays.stream(files).map(File::getName).collect(Collectors.toList());

    List<Group> groups = new ArrayList<>();
    if (indexes != null) {
      for (String name : indexes) {
        // Each folder name is read as a group id, and a folder whose id matches no group is
        // dropped.
        Group group = DatabaseQuery.getGroupById(db, Long.parseLong(name));
        // Exclude personal groups
        if ((group != null && GroupRule.isPersonalGroup(group.getName()))) continue;
        // Archived groups and project groups are listed only when the archived parameter is true.
        if (group != null && (includeInactive || (!GroupRule.isArchived(group) && !GroupRule.isProject(group))))
          groups.add(group);
      }
    }
    // Sorting by name gives a fixed order, which the page offsets in process depend on.
    groups.sort(Comparator.comparing(Group::getName));
    return groups;
  }
}
