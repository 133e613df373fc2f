/*
 * Searches the indexes passed in by the SearchBase overrides and writes the query, suggestions,
 * facets and one page of results as XML, JSON or CSV. finish runs the query once, then writes the
 * reindexing flag, any warning and the list of index ids. For output other than CSV it also writes
 * the query, the suggestions and the facets, and then the results in every format. The results are
 * terminated and the search object is closed in finally on every path after output begins. addSort
 * turns the sortfields parameter into sort fields checked against the catalog, and toHeader turns
 * CSV column names into readable headers.
 */
package com.obvavik.search;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.utils.Results;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.SortField;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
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

/**
 * Generator which searches indexes.
 */
@Output(types = {OutputType.XML, OutputType.JSON, OutputType.CSV})
public final class Search extends SearchBase {
  /**
   * To log errors and warnings
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(Search.class);

  /**
   * Defaults
   */
  private static final int DEFAULT_MAX_RESULTS = 100;
  // Default and upper limit for the fieldsize parameter passed to Results.print; for example, a
  // requested 50000 is cut to 10000.
  private static final int DEFAULT_FIELD_SIZE = 1000;
  private static final int MAX_FIELD_SIZE = 10000;


  /**
   * Defaults
   */
  private static final int DEFAULT_MAX_SUGGESTIONS = 20;

  /**
   * Default fields for CSV
   */
  private static final List<String> DEFAULT_CSV_COLUMNS = Arrays.asList("psid", "pstitle", "psmodifieddate");

  @Override
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
    // Adds each parameter that shapes the output with its default filled in, so a request without
    // paging parameters contributes page:1 and pagesize:100.
    etag.append("predicate:").append(req.getParameter(StandardParameters.predicate, "*"));
    etag.append(",defaultfield:").append(req.getParameter(StandardParameters.defaultfield, "pscontent"));
    etag.append(",suggestsize:").append(req.getParameter(StandardParameters.suggestsize, ""));
    etag.append(",page:").append(req.getParameter(StandardParameters.page, 1L));
    etag.append(",pagesize:").append(req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_RESULTS));
    etag.append(",fieldsize:").append(req.getParameter(StandardParameters.fieldsize, DEFAULT_FIELD_SIZE));
  }

  @Override
  protected boolean supportPredicate() {
    // Returning true makes finish treat a missing type parameter as predicate, which skips
    // suggestions.
    return true;
  }

  @Override
  protected void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Writes a search object with an empty indexes field, so callers still get the usual top-level
    // shape.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("search");
    out.field("indexes", "");
    out.endObject();
    out.flush();
  }

  @Override
  protected void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query, AllFacets facets, int facetSize, @Nullable String warning, Catalog catalog, Analyzer analyser, boolean urlsFilterAdded, GeneratorResponse res) throws IOException {
    int page = SearchUtils.getIntParameter(req, StandardParameters.page, 1);
    int pageSize = SearchUtils.getIntParameter(req, StandardParameters.pagesize, DEFAULT_MAX_RESULTS);
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    // The page size is capped by the maxPageSize setting, which is 10000 when it is not set, so
    // pagesize=50000 becomes 10000.
    if (pageSize > max) pageSize = max;
    SearchPaging paging = new SearchPaging(page, pageSize);
    SearchResults results = null;

    // An empty query runs no search, so results stays null and the facet and result sections are
    // skipped, while the query itself is still printed.
    if (!query.isEmpty()) {
      try {
        results = LuceneIndexQueries.query(indexes, query, paging);
      } catch (IndexException ex) {
        LOGGER.error("Failed to search index", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to run query " + query+ ": " + ex.getMessage());
        // A failed query returns before any output is written, leaving only the error on the
        // response.
        return;
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    
    // Setup CSV output
    if (OutputType.CSV == out.getType()) {
      String columnsSpec = req.getParameter("columns");
      List<String> columns = columnsSpec != null ? Arrays.asList(columnsSpec.split(",")) : DEFAULT_CSV_COLUMNS;
      List<String> headers = columns.stream().map(Search::toHeader).collect(Collectors.toList());
      out.setCSVOutput("result", columns);
      out.setCSVHeaders(headers);
    }
    
    // Output information
    out.startObject("search");
    boolean reindexing = false;
    // The scan stops at the first group index reported as reindexing, since one is enough to set
    // the flag.
    for (Index idx : indexes) {
      if (idx instanceof GroupIndex && GroupIndexReindexing.isReindexing(((GroupIndex)idx).getGroupID())) {
        reindexing = true; break;
      }
    }
    if (reindexing) { out.field("reindexing", true); }
    if (warning != null) out.field("warning", warning);
    // Index ids are joined with commas, for example two indexes give one string such as "a,b".
    out.field("indexes", indexes.stream().map(Index::getIndexID).collect(Collectors.joining(",")));
    try {
      // Query
      if (OutputType.CSV != out.getType()) {
        query.print(out);

        // Compute similar
        boolean predicateType = supportPredicate() && "predicate".equals(req.getParameter(StandardParameters.type, "predicate"));
        if (!predicateType) {
          this.computeSuggestions(SearchUtils.getIntParameter(req, StandardParameters.suggestsize, DEFAULT_MAX_SUGGESTIONS),
              indexes, query, out);
        }
        // Compute facets
        if (!facets.isEmpty() && results != null) {
          out.startCollection("facets");
          printFacets(facets, results.searcher(), query, groups, facetSize, catalog, out);
          out.endCollection();
        }
      }

      // Results
      if (results != null) {
        int fieldsize = Math.min(SearchUtils.getIntParameter(req, StandardParameters.fieldsize, DEFAULT_FIELD_SIZE), MAX_FIELD_SIZE);
        // CSV rows have fixed columns, so no fields are extracted for it.
        Collection<String> extractFields = OutputType.CSV == out.getType() ? null : extractFields(query, results.searcher());
        Results.print(results, paging, extractFields, fieldsize, catalog, analyser, groups, out);
      }
    } catch (IndexException ex) {
      LOGGER.error("Failed to output search results", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to output search results: "+ex.getMessage());
      return;
    } finally {
      // Terminating here runs on success, after an index error and on return, so the results are
      // finished on every path once the query has run.
      if (results != null) results.terminate();
      out.endObject();
      // Return the result
      out.flush();
    }
  }

  // Parses sortfields as a comma-separated list in which a leading minus reverses the order, as in
  // -psmodifieddate,pstitle, and empty entries such as from a trailing comma are skipped. With a
  // catalog, a sorted numeric field is sorted by its numeric type, a sorted set field gets a set
  // sort, a sorted field gets a string sort, and any other doc values type sets a bad-request
  // error and returns false. Without a catalog, every field is passed through as a string sort.
  @Override
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res, @Nullable Catalog catalog, ObvaVikQuery.Builder builder) {
    String[] sortby = Strings.split(req.getParameter(StandardParameters.sortfields, ""), ',');
    for (String sf : sortby) {
      if (!sf.isEmpty()) {
        boolean reverse = sf.charAt(0) == '-';
        if (reverse) sf = sf.substring(1);
        if (catalog != null) {
          FlintField.DocValuesType dvt = catalog.getDocValuesType(sf);
          if (dvt == FlintField.DocValuesType.SORTED_NUMERIC) {
            FlintField.NumericType num = catalog.getNumericType(sf);
            if (num == FlintField.NumericType.INT)
              builder.addNumericSortField(sf, SortField.Type.INT, reverse);
            else if (num == FlintField.NumericType.LONG)
              builder.addNumericSortField(sf, SortField.Type.LONG, reverse);
            else if (num == FlintField.NumericType.FLOAT)
              builder.addNumericSortField(sf, SortField.Type.FLOAT, reverse);
            else if (num == FlintField.NumericType.DOUBLE)
              builder.addNumericSortField(sf, SortField.Type.DOUBLE, reverse);
          } else if (dvt == FlintField.DocValuesType.SORTED_SET)
            builder.addSetSortField(sf, reverse);
          else if (dvt == FlintField.DocValuesType.SORTED) {
            builder.addSortField(sf, SortField.Type.STRING, reverse);
          } else {
            res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SORT_FIELD, "Invalid sort field: "+sf);
            return false;
          }
        } else {
          // pass-through sort field
          builder.addSortField(sf, SortField.Type.STRING, reverse);
        }
      }
    }
    return true;
  }


  /**
   * Compute suggestions.
   *
   * @param size    The size
   * @param indexes the indexes
   * @param query   The query
   * @param out     The output
   *
   * @throws IOException If thrown while writing the output
   */
  private void computeSuggestions(int size, List<Index> indexes, ObvaVikQuery query, OutputPrinter out) throws IOException {
    // Runs only for a query with a non-empty question, so other query kinds produce no suggestions
    // section.
    if (query.question() != null && !query.question().isEmpty()) {
      IndexMaster master = IndexMaster.getInstance();
      MultipleIndexReader multi = LuceneIndexQueries.getMultipleIndexReader(indexes);
      try {
        // The searcher spans all the indexes at once, so each cardinality counts matches across
        // every index searched.
        IndexSearcher searcher = new IndexSearcher(multi.grab());
        // Similar questions come from IndexMaster over the same indexes, limited to size entries,
        // which defaults to 20 in finish.
        Bucket<Question> similar = master.similar(indexes, query.question(), size);
        if (similar != null && !similar.isEmpty()) {
          out.startCollection("suggestions");
          for (Question q : similar) {
            out.startObject("suggestion");
            out.field("question", q.question());
            // Wrap the selected question
            ObvaVikQuery qq = query.newQuery(q);
            // A suggestion that cannot be wrapped as a query is still listed, but without a
            // cardinality.
            if (qq != null) {
              int count = Documents.count(searcher, qq.toQuery());
              out.field("cardinality", count);
            }
            out.endObject();
          }
          out.endCollection();
        }
      } catch (IndexException ex) {
        // A failure is only logged, so suggestions never stop the search output.
        LOGGER.error("Failed to compute suggestions", ex);
      } finally {
        // The multiple reader is released in finally, whether or not counting succeeds.
        multi.releaseSilently();
      }
    }
  }

  /**
   * Compute the fields to extract in the search results.
   *
   * @param query    The query
   * @param searcher The searcher used to rewrite the query
   * @return the fields used by the query
   */
  private Collection<String> extractFields(ObvaVikQuery query, IndexSearcher searcher) {
    // A question query supplies its own fields. Other queries are rewritten against the reader and
    // their terms collected with a visitor, and when that fails the fields come from any terms
    // collected before the failure, possibly none.
    if (query.question() != null) return query.question().fields();
    Set<Term> terms = new HashSet<>();
    try {
      // Use visitor to extract terms
      query.toQuery().rewrite(searcher.getIndexReader()).visit(QueryVisitor.termCollector(terms));
    } catch (Exception ex) {
      LOGGER.warn("Computing extract failed, no extracts will be provided", ex);
    }
    // Create from list
    Collection<String> fields = new ArrayList<>();
    // Several terms often share a field, so the contains check keeps each field name once.
    for (Term t : terms)
      if (!fields.contains(t.field())) fields.add(t.field());
    return fields;
  }

  /**
   * Converts a field name to a human-readable header.
   *
   * @param field The field name
   *
   * @return The converted header
   */
  private static String toHeader(String field) {
    // Known field names map to fixed labels; other names fall to the prefix rules under default.
    switch (field) {
      case "psassignedto": return "Assigned to";
      case "psblocklabelname": return "Block label name";
      case "psdescription": return "Description";
      case "psdocid": return "Doc ID";
      case "psfilename": return "Filename";
      case "psfolder": return "Folder";
      case "psfragmentlabel": return "Fragment label";
      case "psheight": return "Height";
      case "psid": return "ID";
      case "psimagealt": return "Image alt";
      case "psimagelabel": return "Image label";
      case "pslabel": return "Labels";
      case "pslatestversion": return "Version";
      case "pslinklabel": return "Link label";
      case "pslistrole": return "List role";
      case "psmedia-createddate": return "Media created";
      case "psmedia-modifieddate": return "Media modified";
      case "psmediatype": return "Media type";
      case "psmetadataname": return "Metadata property name";
      case "psmodifieddate": return "Last modified";
      case "pspagecount": return "Page count";
      case "psplaceholder": return "Placeholder";
      case "pspriority": return "Priority";
      case "pspropertyname": return "Property name";
      case "psreversexrefconfig": return "Reverse xref config";
      case "psreversexrefcount": return "Reverse XRef count";
      case "psreversexreflabel": return "Reverse XRef label";
      case "psreversexreftype": return "Reverse XRef type";
      case "pssize": return "Size";
      case "psstatus": return "Status";
      case "psstatuschangeddate": return "Status changed";
      case "pstablerole": return "Table role";
      case "pstitle": return "Title";
      case "psurl": return "URL";
      case "psversion": return "Version";
      case "pswidth": return "Width";
      case "pswordcount": return "Word count";
      case "psxrefconfig": return "XRef config";
      case "psxrefcount": return "XRef count";
      case "psxreflabel": return "XRef label";
      case "psxreftype": return "XRef type";
      default:
        // Deal with more specific patterns
        if (field.startsWith("psinline-")) return capitalize(field.substring(9)) + " inline label";
        if (field.startsWith("psproperty-")) return capitalize(field.substring(11)) + " property";
        if (field.startsWith("psmetadata-")) return capitalize(field.substring(11)) + " metadata";
        if (field.startsWith("x-")) return field.substring(2) + " (x- field)";
        return field;
    }
  }

  /**
   * Capitalizes the first letter of a string.
   *
   * @param s The string
   *
   * @return The capitalized string
   */
  private static String capitalize(String s) {
    // The empty check keeps substring(0, 1) from throwing when the suffix is empty, as for the
    // field psinline- itself, which gives " inline label".
    if (s.isEmpty()) return s;
    return s.substring(0, 1).toUpperCase() + s.substring(1);
  }
}
