/*
 * Handles the shared request flow for search generators. It chooses a permission check from the
 * request's member and group, and builds a cache ETag from the search parameters and the last-used
 * time of each index. In process it resolves groups, indexes, catalog and analyser, parses facet
 * parameters into AllFacets, and validates fields, filters and ranges. It then builds an
 * ObvaVikQuery and passes it to the subclass's finish. Subclasses supply extra ETag values,
 * sorting, predicate support and the output, and can use printFacets from finish.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.Facets;
import com.obvavik.search.queries.Intervals;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.utils.SearchException;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.facet.FlexibleFieldFacet;
import org.obvavik.flint.lucene.facet.FlexibleIntervalFacet;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Base functionality for search generators.
 *
 */
public abstract class SearchBase implements Generator, SingleCheck, Cacheable {

  private static final Logger LOGGER = LoggerFactory.getLogger(SearchBase.class);

  /**
   * Default cap given to GlobalSettings.getInt under MAX_FACET_SIZE_PROPERTY; any requested
   * facetsize above the resulting cap is lowered to it in process.
   */
  private static final int DEFAULT_MAX_FACET_SIZE = 1000;
  private static final String MAX_FACET_SIZE_PROPERTY = "maxFacetSize";

  /**
   * Used as the facetsize default in both getETag and process, so the cache key and the computed
   * facets agree when the parameter is absent.
   */
  private static final int DEFAULT_FACET_SIZE = 10;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Checked before member and group, so searchgroups=all always needs CreateProjectCheck, even
    // when the request also carries a member or group.
    if ("all".equals(req.getParameter(StandardParameters.searchgroups))) {
      return new CreateProjectCheck();
    }

    Member member = req.getMember();
    Group group = req.getGroup();

    // With both present, the member check is built around a group check, so access to both is
    // tested.
    if (member != null && group != null) {
      return new ViewMemberCheck(member, new ViewGroupCheck(group));

    } else if (member != null) {
      return new ViewMemberCheck(member);

    } else if (group != null) {
      return new ViewGroupCheck(group);

    } else {
      // With neither a member nor a group, the fallback check is AuthenticatedInternalCheck.
      return new AuthenticatedInternalCheck();
    }
  }

  @Override
  public @Nullable String getETag(GeneratorRequest req) {

    List<LuceneIndex> indexes = SearchUtils.loadIndexes(req, null);
    // If no index list can be loaded, no ETag is offered and the response is not cached by tag.
    if (indexes == null) return null;

    StringBuilder etag = new StringBuilder();

    etag.append("question:").append(req.getParameter(StandardParameters.question, ""));
    etag.append(",questionoperator:").append(req.getParameter(StandardParameters.questionoperator, "OR"));
    etag.append(",questionfields:").append(req.getParameter(StandardParameters.questionfields, ""));
    etag.append(",facets:").append(req.getParameter(StandardParameters.facets, ""));
    etag.append(",flexiblefacets:").append(req.getParameter(StandardParameters.flexiblefacets, ""));
    etag.append(",facetsize:").append(req.getParameter(StandardParameters.facetsize, DEFAULT_FACET_SIZE));
    etag.append(",filters:").append(req.getParameter(StandardParameters.filters, ""));
    etag.append(",ranges:").append(req.getParameter(StandardParameters.ranges, ""));

    // Subclass values go after the common parameters and before the index entries, so every part
    // feeds the one hash.
    addETagValues(req, etag);

    // Each index adds its ID and last-used time, so the ETag changes whenever any searched index
    // reports a new time, even with identical parameters.
    for (Index index : indexes) {
      etag.append(',').append(index.getIndexID()).append(':').append(index.getIndexIO().getLastTimeUsed());
    }

    // Hashing the joined string gives a fixed-length tag, however long the parameters are.
    return MD5.hash(etag.toString());
  }

  protected abstract void addETagValues(GeneratorRequest req, StringBuilder etag);

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Find group(s) to search in
    Map<Group, Boolean> groups = SearchUtils.loadGroupsToSearch(req, res);

    // Find index(es) to search in
    List<LuceneIndex> indexes = SearchUtils.loadIndexes(req, res, groups);
    // A null list stops here with nothing more written; an empty list instead lets the subclass
    // produce its no-index output.
    if (indexes == null) return;
    if (indexes.isEmpty()) {
      finishNoIndexes(req, res);
      return;
    }

    // allgroups=true makes the search global: a null group turns on the field restrictions below
    // and skips the URLs group filter.
    Group group = "true".equals(req.getParameter(StandardParameters.allgroups)) ? null : req.getGroup();

    // load the proper catalog and analyser
    Catalog catalog = SearchUtils.loadCatalog(indexes, group);
    Analyzer analyser = SearchUtils.loadAnalyzer(indexes, group);

    // When the indexes yield no shared catalog or analyser, the global ones are used; an analyser
    // failure ends the request as SERVER_ERROR.
    if (catalog == null) catalog = SearchUtils.getGlobalCatalog();
    if (analyser == null) {
      try {
        analyser = IndexAnalyzers.getAnalyzer(null);

      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create global analyser: " + ex.getMessage());
        return;
      }
    }

    int facetSize = SearchUtils.getIntParameter(req, StandardParameters.facetsize, DEFAULT_FACET_SIZE);
    int maxFacetSize = GlobalSettings.getInt(MAX_FACET_SIZE_PROPERTY, DEFAULT_MAX_FACET_SIZE);
    String maxFacetWarning = null;
    // Example: facetsize=5000 with the default cap of 1000 sets facetSize to 1000 and builds a
    // warning that is passed on to finish.
    if (facetSize > maxFacetSize) {
      maxFacetWarning = StandardParameters.facetsize + " " + facetSize
          + " is ignored as it is larger than global property " + MAX_FACET_SIZE_PROPERTY
          + " (" + maxFacetSize + ")";
      facetSize = maxFacetSize;
    }

    // Each kind is parsed twice. The plain set is later computed against the full query, and the
    // flexible set against the base query with the filters given separately. Any SearchException
    // becomes a BAD_REQUEST naming the illegal numeric facet.
    AllFacets facets = new AllFacets();
    try {
      facets.facets = SearchUtils.computeFacets(req, catalog, StandardParameters.facets);
      facets.ffacets = SearchUtils.computeFacets(req, catalog, StandardParameters.flexiblefacets);

      facets.rangeFacets = SearchUtils.computeRangeFacets(req, catalog, StandardParameters.facets);
      facets.rangeFFacets = SearchUtils.computeRangeFacets(req, catalog, StandardParameters.flexiblefacets);

      facets.intervalFacets = SearchUtils.computeIntervalFacets(req, catalog, StandardParameters.facets);
      facets.intervalFFacets = SearchUtils.computeIntervalFacets(req, catalog, StandardParameters.flexiblefacets);

    } catch (SearchException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.ILLEGAL_NUMERIC_FACET, "Illegal numeric facet: " + ex.getIllegalNumericFacet());
      return;
    }

    // The query gets a clone of the analyser made for query use; the original analyser object is
    // the one passed to finish.
    ObvaVikQuery.Builder queryBuilder = new ObvaVikQuery.Builder().analyser(IndexAnalyzers.cloneAnalyzerForQuery(analyser)).catalog(catalog);

    // General search predicate
    String question         = req.getParameter(StandardParameters.question, "");
    // When the subclass does not support predicates, predicate is null and predicateType false, so
    // the question branch always runs. With support, type defaults to "predicate", so predicate
    // mode is the default.
    String predicate        = supportPredicate() ? req.getParameter(StandardParameters.predicate, "*") : null;
    boolean predicateType   = supportPredicate() && "predicate".equals(req.getParameter(StandardParameters.type, "predicate"));

    if (predicateType && predicate != null) {
      String defaultField = req.getParameter(StandardParameters.defaultfield, "pscontent");
      // A null group means a global search, where admin-only fields must not appear in the default
      // field or inside the predicate.
      if (group == null) {
        // Test that admin search fields are not used in global search
        if (SearchUtils.disallowedGeneralField(defaultField)) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot search field " + defaultField + " in global search");
          return;
        }
        // Tests there are not admin fields in predicate used in global search
        if (predicate.matches(".*?ps(property|inline|block)-[^:]{1,500}:.+")) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Predicate contains invalid search field for global search");
          return;
        }
      }
      queryBuilder.predicate(predicate).defaultField(defaultField);
    } else {
      // The default operator is AND; only a questionoperator of "OR", in any letter case, switches
      // it to OR.
      queryBuilder.question(question).questionDefaultOperatorOR("OR".equalsIgnoreCase(req.getParameter(StandardParameters.questionoperator,
          "AND")));
      // Fields to search in
      String[] questionfields = Strings.split(req.getParameter(StandardParameters.questionfields, SearchUtils.DEFAULT_QUESTION_FIELDS), ',');
      for (String qf : questionfields) {
        // The field is added before it is checked, but a rejected field returns at once, so the
        // partly built query is never used.
        queryBuilder.addSearchField(qf);
        if (group == null && SearchUtils.disallowedGeneralField(qf)) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot search field " + qf + " in global search");
          return;
        }
      }
      // Filters
      String[] filtersParam = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');

      // Add filters
      for (String filter : filtersParam) {
        // Empty entries, such as those from an empty parameter or a trailing comma, are skipped.
        if (!filter.isEmpty()) {
          if (group == null && SearchUtils.disallowedGeneralField(filter)) {
            res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot use filter " + filter + " in global search");
            return;
          }
          // The filter text is turned into a query filter using the catalog's field definitions.
          SearchUtils.addFilter(filter, catalog, queryBuilder);
        }
      }

      String[] rangesParam = Strings.split(req.getParameter(StandardParameters.ranges, ""), ',', '\\');
      for (String range : rangesParam) {
        if (!range.isEmpty()) {
          if (group == null && SearchUtils.disallowedGeneralField(range)) {
            res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot use range " + range + " in global search");
            return;
          }
          // Each non-empty range is parsed against the catalog and added to the query.
          queryBuilder.addRange(Ranges.createRange(range, catalog));
        }
      }
    }

    // When the URLs index is searched, restrict results to the searched groups
    boolean addURLsFilter = false;
    // The URLs index is handled only in a group search; in a global search neither the group
    // clauses nor the flag is set.
    if (group != null && indexes.contains(IndexMaster.getInstance().getURLsIndex())) {
      if (addURLsGroupFilter()) {
        // Adds one SHOULD clause on psgroupname for each group being searched.
        for (Group gp : groups.keySet())
          queryBuilder.addStringFilter("psgroupname", gp.getName(), BooleanClause.Occur.SHOULD);
      }
      // Set whenever the URLs index is searched in a group search, even if the subclass turned off
      // the group clauses, so finish still knows.
      addURLsFilter = true;
    }

    // A false return from addSort ends processing before the query is built and finish is called.
    if (!addSort(req, res, catalog, queryBuilder)) return;

    ObvaVikQuery query;

    try {
      // Parse failures are reported as INVALID_PREDICATE; the message embeds predicate, which is
      // null in question mode.
      query = queryBuilder.build();
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_PREDICATE, "Invalid predicate " + predicate + ": " + ex.getMessage());
      return;
    }

    // The indexes and group keys are copied into new lists, which also widens the LuceneIndex list
    // to List<Index>.
    finish(req, new ArrayList<>(indexes), new ArrayList<>(groups.keySet()), query, facets, facetSize, maxFacetWarning, catalog, analyser, addURLsFilter, res);
  }

  /**
   * Adds sorting to the builder from the request; returning false stops process.
   */
  protected abstract boolean addSort(GeneratorRequest req, GeneratorResponse res, Catalog catalog, ObvaVikQuery.Builder queryBuilder);

  /**
   * Decides whether the predicate and type parameters are read at all.
   */
  protected abstract boolean supportPredicate();

  /**
   * Runs the search and writes the response, using the parts that process has checked and built.
   */
  protected abstract void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query, AllFacets facets, int facetSize, String maxFacetWarning,
      Catalog catalog, Analyzer analyser, boolean addURLsFilter, GeneratorResponse res) throws IOException;

  /**
   * Writes the response when the loaded index list is empty.
   */
  protected abstract void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException;

  /**
   * Prints the facets specified
   *
   * @param facets   The facets
   * @param searcher The lucene searcher
   * @param query    the lucene query
   * @param groups   the groups searched
   * @param facetSize the facets size
   * @param catalog  the catalog to identify relevant fields
   * @param out      The printer to print to
   *
   * @return the names of the facets printed
   */
  List<String> printFacets(final AllFacets facets, final IndexSearcher searcher, final ObvaVikQuery query, final Collection<Group> groups, int facetSize,
      final Catalog catalog, final UniversalPrinter out) {
    List<String> printed = new ArrayList<>();
    // An empty query prints no facets and returns an empty list.
    if (query.isEmpty()) return printed;
    try {
      for (SearchUtils.Facet f : facets.facets) {
        FlexibleFieldFacet facet = SearchUtils.createFacet(f.field(), catalog);
        // Fields the catalog cannot turn into a facet are skipped; dynamic facets are printed only
        // when they have results.
        if (facet != null) {
          facet.compute(searcher, query.toQuery(), facetSize);
          if (!f.dynamic() || facet.hasResults()) {
            Facets.printFlexibleField(facet, groups, catalog, out);
            printed.add(facet.name());
          }
        }
      }
      for (SearchUtils.Facet ff : facets.ffacets) {
        FlexibleFieldFacet facet = SearchUtils.createFacet(ff.field(), catalog);
        if (facet != null) {
          // The flexible kind gets the base query and the filters separately instead of the
          // combined query used for the plain kind.
          facet.compute(searcher, query.getBaseQuery(), query.getFilters(), facetSize);
          if (!ff.dynamic() || facet.hasResults()) {
            Facets.printFlexibleField(facet, groups, catalog, out);
            printed.add(facet.name());
          }
        }
      }
      // Range and interval facets have no null or dynamic test, so each one requested is computed
      // and printed.
      for (String f : facets.rangeFacets.keySet()) {
        FlexibleRangeFacet facet = SearchUtils.createRangeFacet(f, facets.rangeFacets.get(f), catalog);
        facet.compute(searcher, query.toQuery(), facetSize);
        Facets.printFlexibleRange(facet, catalog, out);
        printed.add(facet.name());
      }
      for (String ff : facets.rangeFFacets.keySet()) {
        FlexibleRangeFacet facet = SearchUtils.createRangeFacet(ff, facets.rangeFFacets.get(ff), catalog);
        facet.compute(searcher, query.getBaseQuery(), query.getFilters(), facetSize);
        Facets.printFlexibleRange(facet, catalog, out);
        printed.add(facet.name());
      }
      for (Intervals.Interval ifa : facets.intervalFacets) {
        FlexibleIntervalFacet facet = ifa.toFacet();
        facet.compute(searcher, query.toQuery(), facetSize);
        Facets.printFlexibleInterval(facet, catalog, out);
        printed.add(facet.name());
      }
      for (Intervals.Interval iffa : facets.intervalFFacets) {
        FlexibleIntervalFacet facet = iffa.toFacet();
        facet.compute(searcher, query.getBaseQuery(), query.getFilters(), facetSize);
        Facets.printFlexibleInterval(facet, catalog, out);
        printed.add(facet.name());
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to compute facets", ex);
    }
    return printed;
  }

  /**
   * Defaults to true; a subclass in this package can override it to skip the per-group clauses on
   * the URLs index.
   */
  boolean addURLsGroupFilter() {
    return true;
  }

  /**
   * Holds the six facet sets parsed in process for use by printFacets. Each field stays null until
   * process assigns it.
   */
  protected static class AllFacets {
    List<SearchUtils.Facet> facets; // facets to compute
    List<SearchUtils.Facet> ffacets; // facets to compute with base queries
    Map<String, Collection<FlexibleRangeFacet.Range>> rangeFacets; // range facets to compute
    Map<String, Collection<FlexibleRangeFacet.Range>> rangeFFacets; // range facets to compute with base queries
    Collection<Intervals.Interval> intervalFacets; // interval facets to compute
    Collection<Intervals.Interval> intervalFFacets; // interval facets to compute with base queries

    /**
     * True only when all six sets are empty; every field must have been set, as process does,
     * before this is called.
     */
    public boolean isEmpty() {
      return facets.isEmpty() && ffacets.isEmpty() && intervalFacets.isEmpty() && intervalFFacets.isEmpty() && rangeFacets.isEmpty() && rangeFFacets.isEmpty();
    }
  }
}
