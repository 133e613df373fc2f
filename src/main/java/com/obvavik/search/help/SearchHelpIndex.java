/*
 * Answers searches over help documents. It gathers the help indexes a request may use and builds a
 * query limited to help-typed documents, either from a predicate or from a question with fields,
 * filters, ranges and page scoping. It then runs the query with paging and prints the results
 * inside a search object. Both getETag and process call loadIndexes, so the cache tag reflects the
 * index set the search would use. addSort feeds sort fields into the builder before build, and
 * computeSuggestions and extractFields run only after the query has produced results.
 */
package com.obvavik.search.help;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.search.GroupIndexReindexing;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.utils.Results;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.MultipleIndexReader;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.util.Bucket;
import org.obvavik.flint.lucene.util.Documents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Search Flint generator.
 *
 * <p>Recognized parameters:
 *
 * <ul>
 * <li><b>type</b>: type of Query (either "question" or "predicate")</li>
 * <li><b>question</b>: the question to ask (only for type "question")</li>
 * <li><b>questionoperator</b>: "AND" or "OR" (only for type "question")</li>
 * <li><b>defaultfield</b>: the default field in the index to apply the query
 * <li><b>questionfields</b>: the question fields</li>
 * <li><b>sortfields</b>: the sort fields</li>
 * <li><b>filters</b>: filters as a CSV (see <a href=
 * "https://www.oasis-open.org/committees/download.php/14640/search-result-v1.0-wd02.htm#filters2">
 * OASIS-KM filters</a>)
 * <li><b>ranges</b>: ranges as a CSV (see <a href=
 * "https://www.oasis-open.org/committees/download.php/14640/search-result-v1.0-wd02.htm#ranges2">
 * OASIS-KM ranges</a>)
 * <li><b>predicate:</b> a predicate query (only for type "predicate")</li>
 * <li><b>suggestsize</b>: the number of suggestions</li>
 * <li><b>page</b>: page number</li>
 * <li><b>pagesize</b>: results per page</li>
 * <li><b>fieldsize</b>: number of characters to display for a field (actually for content)</li>
 * </ul>
 */
@Output(types={ OutputType.XML, OutputType.JSON })
public final class SearchHelpIndex implements Generator, SingleCheck, Cacheable {

  /**
   * Slf4J Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SearchHelpIndex.class);

  // Page size used when pagesize is absent, in both the cache tag and process; process still
  // clamps any page size to the maxPageSize global setting.
  private static final int DEFAULT_MAX_RESULTS = 100;
  // Characters printed per field when fieldsize is absent; process takes the smaller of the
  // requested size and MAX_FIELD_SIZE.
  private static final int DEFAULT_FIELD_SIZE = 1000;

  // Upper bound on fieldsize, so a request for 50000 characters prints at most 10000.
  private static final int MAX_FIELD_SIZE = 10000;

  // Number of suggestions when suggestsize is absent; suggestions are computed only for question
  // searches.
  private static final int DEFAULT_MAX_SUGGESTIONS = 20;

  // Builds the cache tag from the request parameters that process reads, joined as name:value
  // pairs separated by commas, followed by one id:time pair per loaded index.
  @Override
  public String getETag(GeneratorRequest req) {
    StringBuilder etag = new StringBuilder();
    etag.append("type:").append(req.getParameter(StandardParameters.type, "predicate"));
    etag.append(",question:").append(req.getParameter(StandardParameters.question, ""));
    etag.append(",questionoperator:").append(req.getParameter(StandardParameters.questionoperator, "OR"));
    etag.append(",questionfields:").append(req.getParameter(StandardParameters.questionfields, ""));
    etag.append(",filters:").append(req.getParameter(StandardParameters.filters, ""));
    etag.append(",ranges:").append(req.getParameter(StandardParameters.ranges, ""));
    etag.append(",predicate:").append(req.getParameter(StandardParameters.predicate, "*"));
    etag.append(",defaultfield:").append(req.getParameter(StandardParameters.defaultfield, "pscontent"));
    etag.append(",suggestsize:").append(req.getParameter(StandardParameters.suggestsize, ""));
    etag.append(",page:").append(req.getParameter(StandardParameters.page, 1L));
    etag.append(",pagesize:").append(req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_RESULTS));
    etag.append(",fieldsize:").append(req.getParameter(StandardParameters.fieldsize, DEFAULT_FIELD_SIZE));
    etag.append(",sortfields:").append(req.getParameter(StandardParameters.sortfields, ""));
    // pageid and document_type have no default, so when absent the tag records whatever
    // getParameter returns for a missing value.
    etag.append(",pageid:").append(req.getParameter(StandardParameters.pageid));
    etag.append(",document_type:").append(req.getParameter(StandardParameters.document_type));

    // add the last time each index was used to the etag
    List<Index> indexes = loadIndexes(req);
    // A null list means the index lookup hit a database failure; the tag then holds only the
    // parameters.
    if (indexes != null) {
      for (Index index : indexes) {
        // Appending each index's last-used time means the tag changes whenever that time changes,
        // so cached output tied to the old tag stops matching.
        etag.append(',').append(index.getIndexID()).append(':').append(index.getIndexIO().getLastTimeUsed());
      }
    }
    return etag.toString();
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  /**
   * The search help index supports both the queries with a question and those with a predicate.
   *
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // The two failure cases are kept apart: null comes from a failed database query and becomes a
    // server error, while an empty list means no help index applies and becomes a bad request.
    List<Index> indexes = loadIndexes(req);
    if (indexes == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load help indexes!");
      return;
    }

    if (indexes.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.MISSING_INDEX);
      return;
    }

    // The help catalog is preferred; if none is registered under that name, the global catalog is
    // used instead.
    Catalog catalog = Catalogs.getCatalog(HelpIndex.CATALOG_NAME);
    Analyzer analyser;
    try {
      // The analyser named default is tried first. If it is null, the analyser for null is tried
      // next, and a failure creating either one ends the request with a server error.
      analyser = IndexAnalyzers.getAnalyzer("default");
    } catch (SAXException ex) {
      LOGGER.error("Failed to create help analyser", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create help analyser: " + ex.getMessage());
      return;
    }
    if (catalog == null) {
      catalog = SearchUtils.getGlobalCatalog();
    }
    if (analyser == null) {
      try {
        analyser = IndexAnalyzers.getAnalyzer(null);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create global analyser: " + ex.getMessage());
        return;
      }
    }

    // The analyser is cloned for query use. The MUST filter on psdocumenttype=help keeps every
    // search, in either mode, limited to help documents.
    ObvaVikQuery.Builder queryBuilder = new ObvaVikQuery.Builder()
        .analyser(IndexAnalyzers.cloneAnalyzerForQuery(analyser))
        .catalog(catalog)
        .addStringFilter("psdocumenttype", "help", BooleanClause.Occur.MUST);

    String question = req.getParameter(StandardParameters.question, "");
    String predicate = req.getParameter(StandardParameters.predicate, "*");
    // A missing type counts as predicate, so any type value other than predicate, not only
    // question, selects question mode.
    boolean predicateType = "predicate".equals(req.getParameter(StandardParameters.type, "predicate"));
    if (predicateType) {
      // In predicate mode only the predicate, default *, and the default field apply; fields,
      // filters, ranges and page scoping are not read.
      String defaultField = req.getParameter(StandardParameters.defaultfield, "pscontent");
      queryBuilder.predicate(predicate)
          .defaultField(defaultField);
    } else {
      // Terms are ORed only when questionoperator equals OR, ignoring case; a missing or any other
      // value gives AND.
      queryBuilder.question(question)
        .questionDefaultOperatorOR("OR".equalsIgnoreCase(req.getParameter(StandardParameters.questionoperator, "AND")));

      // fields to search
      String[] questionfields = Strings.split(req.getParameter(StandardParameters.questionfields, SearchUtils.DEFAULT_QUESTION_FIELDS), ',');
      for (String qf : questionfields) {
        queryBuilder.addSearchField(qf);
      }

      // handle filters
      String[] filtersParam = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
      // Empty pieces, such as those produced by an absent parameter, are skipped, so no filter or
      // range is added for them.
      for (String filter : filtersParam) {
        if (!filter.isEmpty())
          SearchUtils.addFilter(filter, catalog, queryBuilder);
      }

      // handle ranges
      String[] rangesParam = Strings.split(req.getParameter(StandardParameters.ranges, ""), ',', '\\');
      for (String range : rangesParam) {
        if (!range.isEmpty())
          queryBuilder.addRange(Ranges.createRange(range, catalog));
      }

      String pageid = req.getParameter(StandardParameters.pageid);
      String documentType = req.getParameter(StandardParameters.document_type);
      // With both pageid and document_type, the two term queries become SHOULD clauses of one
      // custom filter, so a document matching either passes; with only one of them, a single
      // SHOULD string filter is added.
      if (pageid != null && documentType != null) {
        BooleanQuery.Builder filter = new BooleanQuery.Builder();
        filter.add(new TermQuery(new Term("psmetadata-page_id", pageid)), BooleanClause.Occur.SHOULD);
        filter.add(new TermQuery(new Term("psmetadata-document_type", documentType)), BooleanClause.Occur.SHOULD);
        queryBuilder.customFilter(filter.build(), true);
      } else if (pageid != null) {
        queryBuilder.addStringFilter("psmetadata-page_id", pageid, BooleanClause.Occur.SHOULD);
      } else if (documentType != null) {
        queryBuilder.addStringFilter("psmetadata-document_type", documentType, BooleanClause.Occur.SHOULD);
      }
    }

    // When addSort returns false it has already set a bad-request error on the response, so
    // process just stops.
    if (!addSort(req, res, catalog, queryBuilder))
      return;

    ObvaVikQuery query;
    try {
      query = queryBuilder.build();
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_PREDICATE, "Invalid predicate " + predicate  + ": " + ex.getMessage());
      return;
    }

    // Page defaults to 1 and page size to DEFAULT_MAX_RESULTS. A page size above maxPageSize,
    // which is 10000 unless configured, is clamped; for example, 20000 becomes 10000.
    int page = SearchUtils.getIntParameter(req, StandardParameters.page, 1);
    int pageSize = SearchUtils.getIntParameter(req, StandardParameters.pagesize, DEFAULT_MAX_RESULTS);

    int max = GlobalSettings.getInt("maxPageSize", 10000);
    if (pageSize > max)
      pageSize = max;

    SearchPaging paging = new SearchPaging(page, pageSize);
    SearchResults results;
    try {
      // One query runs across all loaded indexes at once; an index failure is reported as a server
      // error before any output starts.
      results = LuceneIndexQueries.query(indexes, query, paging);
    } catch (IndexException ex) {
      LOGGER.error("Failed to search index", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to run query " + query + ": " + ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();

    // start
    out.startObject("search");
    // The reindexing field is printed only when at least one loaded group index has its group
    // reindexing; otherwise the field is absent.
    boolean reindexing = false;
    for (Index idx : indexes) {
      if ((idx instanceof GroupIndex groupIndex) && GroupIndexReindexing.isReindexing(groupIndex.getGroupID())) {
        reindexing = true;
        break;
      }
    }
    if (reindexing) {
      out.field("reindexing", true);
    }
    // IDs are listed in load order: the master help index, then global help, then project help
    // indexes from the most specific project up.
    out.field("indexes", indexes.stream().map(Index::getIndexID).collect(Collectors.joining(",")));
    try {
      // CSV output skips the query description and the suggestions, and prints only the result
      // rows.
      if (OutputType.CSV != out.getType()) {
        query.print(out);
        if (!predicateType) {
          computeSuggestions(SearchUtils.getIntParameter(req, StandardParameters.suggestsize, DEFAULT_MAX_SUGGESTIONS), indexes, query, out);
        }
      }
      int fieldsize = Math.min(SearchUtils.getIntParameter(req, StandardParameters.fieldsize, DEFAULT_FIELD_SIZE), MAX_FIELD_SIZE);
      // Extract fields use the searcher held by results, so they must be computed before
      // results.terminate runs in the finally block.
      Collection<String> extractFields = extractFields(query, results.searcher());
      Results.print(results, paging, extractFields, fieldsize, catalog, analyser, null, out);

    } catch (IndexException ex) {
      LOGGER.error("Failed to output search results", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to output search results: " + ex.getMessage());
      return;
    } finally {
      // The finally block releases the results and closes the search object even after an output
      // error, so the printed object is always ended and flushed.
      results.terminate();
      out.endObject();
      out.flush();
    }

  }

  /**
   * Add sort fields from the request parameter {@link StandardParameters#sortfields}.
   *
   * @param req     the request
   * @param res     the response
   * @param catalog the catalog
   * @param builder the query builder
   *
   * @return {@code false} if an error was added to the response
   */
  boolean addSort(GeneratorRequest req, GeneratorResponse res, @Nullable Catalog catalog, ObvaVikQuery.Builder builder) {
    // Names are comma-separated and sort ascending; a leading minus reverses a name, so -x sorts
    // field x in descending order.
    String[] sortby = Strings.split(req.getParameter(StandardParameters.sortfields, ""), ',');
    for (String sf : sortby) {
      if (!sf.isEmpty()) {
        // check if it's a reverse sort
        boolean reverse = sf.charAt(0) == '-';
        if (reverse) {
          sf = sf.substring(1);
        }
        // With a catalog, the field's doc-values type chooses the sort: numeric fields by their
        // number type, sorted sets by set sort, sorted fields as strings, and any other type
        // rejects the request. A numeric field whose number type is none of the four listed adds
        // no sort and raises no error.
        if (catalog != null) {
          FlintField.DocValuesType dvt = catalog.getDocValuesType(sf);
          if (dvt == FlintField.DocValuesType.SORTED_NUMERIC) {
            FlintField.NumericType num = catalog.getNumericType(sf);
            if (num == FlintField.NumericType.INT) {
              builder.addNumericSortField(sf, SortField.Type.INT, reverse);
            } else if (num == FlintField.NumericType.LONG) {
              builder.addNumericSortField(sf, SortField.Type.LONG, reverse);
            } else if (num == FlintField.NumericType.FLOAT) {
              builder.addNumericSortField(sf, SortField.Type.FLOAT, reverse);
            } else if (num == FlintField.NumericType.DOUBLE) {
              builder.addNumericSortField(sf, SortField.Type.DOUBLE, reverse);
            }
          } else if (dvt == FlintField.DocValuesType.SORTED_SET) {
            builder.addSetSortField(sf, reverse);
          } else if (dvt == FlintField.DocValuesType.SORTED) {
            builder.addSortField(sf, SortField.Type.STRING, reverse);
          } else {
            res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SORT_FIELD, "Invalid sort field: " + sf);
            return false;
          }
        } else {
          // Without a catalog, each field is sorted as a string with no type check.
          builder.addSortField(sf, SortField.Type.STRING, reverse);
        }
      }
    }
    return true;
  }

  private void computeSuggestions(int size, List<Index> indexes, ObvaVikQuery query, OutputPrinter out) throws IOException {

    // Only a non-empty question yields suggestions; predicate queries and blank questions print
    // nothing here.
    if (query.question() == null || query.question().isEmpty())
      return;

    IndexMaster master = IndexMaster.getInstance();
    // The reader is grabbed for counting and released in finally, including when similar or
    // counting throws.
    MultipleIndexReader multi = LuceneIndexQueries.getMultipleIndexReader(indexes);
    try {
      IndexSearcher searcher = new IndexSearcher(multi.grab());
      // The index master returns up to size questions similar to the asked one, searched over the
      // same indexes.
      Bucket<Question> similar = master.similar(indexes, query.question(), size);
      if (similar != null && !similar.isEmpty()) {

        out.startCollection("suggestions");
        // compute number of documents for each suggestion
        for (Question q : similar) {
          out.startObject("suggestion");
          out.field("question", q.question());
          ObvaVikQuery qq = query.newQuery(q);
          // For each suggestion, the current query is rebuilt around the suggested question and
          // the documents it matches are counted; cardinality is omitted when newQuery returns
          // null.
          if (qq != null) {
            int count = Documents.count(searcher, qq.toQuery());
            out.field("cardinality", count);
          }
          out.endObject();
        }
        out.endCollection();
      }
    } catch (IndexException ex) {
      // Index errors are only logged, so the search response still carries its results.
      LOGGER.error("Failed to compute suggestions", ex);
    } finally {
      multi.releaseSilently();
    }
  }

  /**
   * Extract the fields of the query to extract.
   *
   * @param query the ObvaVik query
   * @param searcher the searcher over the index
   *
   * @return iterable over fields
   */
  private Collection<String> extractFields(ObvaVikQuery query, IndexSearcher searcher) {
    // use the question fields when using a question
    if (query.question() != null)
      return query.question().fields();
    // For a question, its own fields are used directly. Otherwise the query is rewritten against
    // the index and all of its terms are collected. A failure is logged and leaves the term set
    // empty, so no extract fields are returned.
    Set<Term> terms = new HashSet<>();
    try {
      query.toQuery().rewrite(searcher.getIndexReader()).visit(QueryVisitor.termCollector(terms));
    } catch (Exception ex) {
      LOGGER.warn("Computing extract failed, no extracts will be provided", ex);
    }
    Collection<String> fields = new ArrayList<>();
    for (Term t : terms) {
      // Several terms can share a field; each field is kept only once.
      if (!fields.contains(t.field()))
        fields.add(t.field());
    }
    return fields;
  }

  // Collects indexes in this order: the master help index if present, then the global template's
  // help group if indexable, then the help groups of the context project and each of its
  // ancestors. Returns null only when a database query fails.
  private static @Nullable List<Index> loadIndexes(GeneratorRequest req) {
    Database db = req.getDatabase();
    List<Index> indexes = new ArrayList<>();
    IndexMaster master = IndexMaster.getInstance();
    HelpIndex help = master.getHelpIndex();
    if (help != null) {
      indexes.add(help);
    }

    try {
      // global help
      String globalTemplate = GlobalSettings.getGlobalTemplate();

      if (globalTemplate != null) {
        // The global help group is named after the template with -help appended; for example, a
        // template named t gives t-help.
        Group globalHelp = DatabaseQuery.getGroupByName(db, globalTemplate+"-help");
        if (master.isIndexable(db, globalHelp)) {
          indexes.add(master.getIndex(db, globalHelp));
        }
      }

      // get the context project
      String contextProject = null;
      Group context = req.getGroup();
      // A project group is used as it is; any other group is mapped to its parent project's name.
      if (context != null && GroupRule.isProject(context)) {
        contextProject = context.getName();
      } else if (context != null) {
        contextProject = GroupRule.getParentProjectName(context.getName());
      }

      // add the relevant project indexes for this user
      if (contextProject != null) {
        // User details are loaded once and reused to check access at every project level.
        UserDetails details = new UserDetailsManager().get(db, req.getAuthenticatedMember().getId());
        // Walks from the most specific name up by removing the last -segment each time: a-b-c adds
        // a-b-c, then a-b, and the final call after the loop adds a.
        while (contextProject.indexOf('-') > -1) {
          addProjectIndex(indexes, contextProject, details, master, db);
          contextProject = contextProject.replaceFirst("-[^-]+$", "");
        }
        addProjectIndex(indexes, contextProject, details, master, db);
      }

      return indexes;

    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load help indexes", ex);
    }
    return null;
  }

  // Skips the global template, which loadIndexes already handles, and any project for which the
  // user has no flags. Otherwise it adds the project's -help group index when the master reports
  // it as indexable.
  private static void addProjectIndex(List<Index> indexes, @Nullable String project, UserDetails details, IndexMaster master, Database db) throws QueryFailedException {
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (project != null && !project.equals(globalTemplate)) {
      // ignore if user cannot access this project
      if (details.getFlags(project) == null) return;

      Group contextHelp = DatabaseQuery.getGroupByName(db, project+"-help");
      if (master.isIndexable(db, contextHelp)) {
        indexes.add(master.getIndex(db, contextHelp));
      }
    }
  }

}
