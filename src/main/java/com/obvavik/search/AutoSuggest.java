package com.obvavik.search;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.AutoSuggestQuery;
import com.obvavik.search.utils.Results;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Main entry point for the autosuggest.
 */
@Output(types={OutputType.XML, OutputType.JSON})
@Requires(database=true)
public final class AutoSuggest implements Generator, SingleCheck {

  /**
   * Logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(AutoSuggest.class);

  /**
   * Default number of results when none is requested.
   */
  private final static int DEFAULT_MAX_RESULTS = 10;

  /**
   * Constructor
   */
  public AutoSuggest() {
    // nop
  }

  /**
   * Returns the permission checker.
   */
  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Better to get Member and Group, just in case we have no permission to view members
    Member member = req.getMember();
    Group group = req.getGroup();
    // Has both
    if (member != null && group != null) {
      // When both are present, the member check wraps the group check, so both must pass.
      return new ViewMemberCheck(member, new ViewGroupCheck(group));
    }
    // No member (simple group visible)
    else if (member == null) {
      // Without a member, only group visibility is checked.
      return new ViewGroupCheck(group);
    }
    // Assume that we need a member
    return new ViewMemberCheck(member);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Load the groups to search
    Map<Group, Boolean> groups = SearchUtils.loadGroupsToSearch(req, res);

    // Load the indexes (can be null if fail with a global search)
    List<LuceneIndex> indexes = SearchUtils.loadIndexes(req, res, groups);
    // A null list ends processing at once, with no output written.
    if (indexes == null) { return; }

    // Empty indexes
    if (indexes.isEmpty()) {
      // A request that loads no index at all is rejected with 400.
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.MISSING_INDEX);
      return;
    }

    // parameters
    String input = req.getParameter(StandardParameters.term, "");
    String fieldsList = req.getParameter(StandardParameters.fields, SearchUtils.DEFAULT_AUTOSUGGEST_FIELDS);
    String predicate = req.getParameter(StandardParameters.predicate);

    int maxResults = (int)req.getParameter(StandardParameters.results, DEFAULT_MAX_RESULTS);
    // The empty term is checked only after the indexes have loaded.
    if (input.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Empty search term");
      return;
    }
    // Page size from config
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    // The requested result count is capped by the "maxPageSize" setting, which defaults to 10000.
    if (maxResults > max) { maxResults = max; }
    // Whitespace around the commas is dropped, so " a , b" becomes ["a", "b"].
    List<String> fields = Arrays.asList(fieldsList.trim().split("\\s*,\\s*"));

    // Only for global
    if (req.getGroup() == null) {
      // A global autosuggest rejects certain fields that a group-scoped search would allow.
      for (String field : fields) {
        if (SearchUtils.disallowedGeneralField(field)) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot use filter "+field+" in global autosuggest");
          return;
        }
      }
    }

    // Load catalog and analyser
    Group group = req.getGroup();
    Catalog catalog = SearchUtils.loadCatalog(indexes, group);
    if (catalog == null) {
      // Falls back to the global catalog when no catalog can be loaded for these indexes and this
      // group.
      catalog = SearchUtils.getGlobalCatalog();
    }
    Analyzer analyser = SearchUtils.loadAnalyzer(indexes, group);
    if (analyser == null) {
      try {
        // A null argument asks for the global analyser.
        analyser = IndexAnalyzers.getAnalyzer(null);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create global analyser: "+ex.getMessage());
        return;
      }
    }

    // Load filters if some are set
    Query filters;
    try {
      filters = SearchUtils.loadFiltersAsQuery(req, catalog);
    } catch (IndexException ex) {
      // Invalid filter(s)
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, ex.getMessage());
      return;
    }

    // When the URLs index is searched, limit the results to the groups searched
    if (group != null && !groups.isEmpty() && indexes.contains(IndexMaster.getInstance().getURLsIndex())) {
      // The URLs index is shared, so its hits are limited to the searched groups by name. Any
      // group matches, and the existing filters are wrapped by this one.
      StringTermFilter.Builder filter = new StringTermFilter.Builder().name("psgroupname");
      for (Group gp : groups.keySet()) {
        filter.addTerm(gp.getName(), BooleanClause.Occur.SHOULD);
      }
      filters = filter.build().filterQuery(filters);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("autosuggest");

    // List of indexes
    out.field("indexes", SearchUtils.indexesToString(indexes));
    // List of fields
    out.field("fields", String.join(",", fields));
    // Term
    out.field("term", input);

    SearchResults results = null;
    try {
      results = IndexMaster.getInstance().getSuggestions(
          new ArrayList<>(indexes), fields, input, maxResults, true, true, filters, predicate);

    } catch (IndexException ex) {
      // A failed query becomes an "error" field with the status left unchanged, and results stay
      // null, which skips the block below.
      LOGGER.debug("Failed to run autosuggest", ex);

      // Unable to parse query?
      out.field("error", ex.getMessage());
      // Don't return error code, just print as part of the output
    }

    // Else Check for any search results
    if (results != null) {
      try {
        // Query
        SearchQuery q = results.query();
        out.startObject("query");
        out.field("empty", Boolean.toString(q.isEmpty()));
        if (!q.isEmpty()) {
          out.field("predicate", q.toQuery().toString());
        }
        if (q instanceof AutoSuggestQuery && ((AutoSuggestQuery)q).isIncomplete()) {
          out.field("incomplete", "true");
        }
        out.endObject();

        // Print the results (filter the analyser with the fields?)
        Results.print(results, new SearchPaging(1, maxResults), fields, 1000, catalog, analyser, groups.keySet(), out);

      } catch (IndexException ex) {
        LOGGER.error("Failed to output autosuggest results", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to output autosuggest results: " + ex.getMessage());
      } finally {
        // Releasing in finally means the searchers are freed even when printing fails.
        results.terminate(); // Terminate to release the searchers
      }
    }
    out.endObject();

    // Done
    out.flush();
  }
}
