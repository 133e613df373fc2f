package com.obvavik.search.utils;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.help.HelpIndex;
import com.obvavik.search.queries.Intervals;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.url.URLsIndex;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.facet.DateFieldFacet;
import org.obvavik.flint.lucene.facet.DateRangeFacet;
import org.obvavik.flint.lucene.facet.FlexibleFieldFacet;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.obvavik.flint.lucene.facet.NumericRangeFacet;
import org.obvavik.flint.lucene.facet.StringFieldFacet;
import org.obvavik.flint.lucene.facet.StringRangeFacet;
import org.obvavik.flint.lucene.search.DateTermFilter;
import org.obvavik.flint.lucene.search.NumericTermFilter;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public final class SearchUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SearchUtils.class);

  /**
   * Name is the text before the first colon, limited to 500 characters; the value is everything
   * after it and may itself contain colons, so "a:b:c" gives name "a" and value "b:c". A filter
   * with no colon in its first 501 characters, or with a line break, does not match.
   */
  private static final Pattern FILTER_PATTERN = Pattern.compile("(.{0,500}?):(.*)");

  public static final String DEFAULT_QUESTION_FIELDS = "pstitle,pscontent";

  public static final String DEFAULT_AUTOSUGGEST_FIELDS = "pstitle,psfilename,psdocid,psid";

  public static final String GLOBAL_CATALOG_PATH = "/com/obvavik/search/global-catalog.xml";

  /**
   * The name of the global catalog
   */
  private static final String GLOBAL_CATALOG_NAME = "_psglobal_";

  /**
   * Cached global catalog, set by getGlobalCatalog.
   */
  private static @Nullable Catalog globalCatalog = null;

  /**
   * How the URLs index is combined with group indexes in loadIndexes.
   */
  private enum UrlsInclusion {
    ONLY_URLS,
    YES,
    NO
  }

  /**
   * Adds a clause to the specified query. If that clause is a negative boolean clause,
   * Will do it differently as negative booleans have a different meaning.
   *
   * @param query  The boolean query
   * @param clause The query of the clause to add
   */
  public static void addMustClause(BooleanQuery.Builder query, Query clause) {
    // A BooleanQuery whose only clause is MUST_NOT matches no documents on its own in Lucene. Its
    // single clause is added directly instead, so it excludes documents from the outer query
    // rather than forcing an empty result.
    if (clause instanceof BooleanQuery c) {
      if ((c.clauses().size() == 1 && c.iterator().next().getOccur() == BooleanClause.Occur.MUST_NOT)) {
        query.add(c.iterator().next());
        return;
      }
    }
    query.add(clause, BooleanClause.Occur.MUST);
  }

  /**
   * Provides a string representing what is contained in the list
   * <p>
   * GroupIndex become the group ID, HelpIndex "help" and URLsIndex "urls"
   *
   * @param indexes indexes list to represent as a String
   * @return The unique string representation of the specified list of indexes.
   */
  public static String indexesToString(List<LuceneIndex> indexes) {
    return indexes.stream().map(i ->
        i instanceof GroupIndex groupIndex ? String.valueOf(groupIndex.getGroupID()) :
            i instanceof HelpIndex ? "help" :
                i instanceof URLsIndex ? "urls" : i.toString()).collect(Collectors.joining(","));
  }

  /**
   * Loads the indexes for the specified request.<p>
   * <p>
   * This method uses loadGroupsToSearch to retrieve the groups to search on.
   *
   * @param req The generator request
   * @param res The generator response
   * @return The list of indexes
   */
  public static @Nullable List<LuceneIndex> loadIndexes(GeneratorRequest req, @Nullable GeneratorResponse res) {
    return loadIndexes(req, res, loadGroupsToSearch(req, res));
  }

  /**
   * Loads the indexes
   *
   * @param req            The generator request
   * @param res            The generator response
   * @param groupsToSearch The groups to search on
   * @return The list of indexes
   */
  public static @Nullable List<LuceneIndex> loadIndexes(GeneratorRequest req, @Nullable GeneratorResponse res,
                                                        @Nullable Map<Group, Boolean> groupsToSearch) {

    // No groups to search in
    if (groupsToSearch == null) return null;

    // Prepare indexes to search in
    Database db = req.getDatabase();
    IndexMaster master = IndexMaster.getInstance();
    List<LuceneIndex> indexes = new ArrayList<>();

    Group context = "true".equals(req.getParameter(StandardParameters.allgroups)) ? null : req.getGroup();
    // An empty group map under a group context means the project yielded no groups. URLs are then
    // left out too, so the result is an empty list rather than a URLs-only search.
    UrlsInclusion withURLs = groupsToSearch.isEmpty() && context != null ? UrlsInclusion.NO : searchIncludesURLs(req);
    if (withURLs == UrlsInclusion.ONLY_URLS) {
      indexes.add(master.getURLsIndex());
      return indexes;
    } else if (withURLs == UrlsInclusion.YES) {
      indexes.add(master.getURLsIndex());
    }

    // load group indexes
    for (Map.Entry<Group, Boolean> entry : groupsToSearch.entrySet()) {
      Group group = entry.getKey();
      // True only for groups named explicitly in the groups parameter. A missing index for such a
      // group fails the whole request, while other groups without an index are skipped.
      boolean toSearch = entry.getValue();

      // Groups that are not indexable are skipped silently, even when they were named explicitly.
      if (master.isIndexable(db, group)) {
        GroupIndex index = master.getIndex(db, group);
        if (index != null) {
          indexes.add(index);
        } else if (toSearch) {
          // was specified in the query though, so send error
          if (res != null) {
            String msg = "Group not indexed: " + group.getName();
            res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, msg);
          }
          return null;
        }
      }
    }

    // Return
    return indexes;
  }

  /**
   * Loads the groups specified in this request.<p>
   * <p>
   * The method will return to one of the following steps:
   * <ol>
   *   <li>If the <code>allgroups</code> parameter is <code>true</code> the group of the request is ignored
   *   <li>If the <code>groups</code> parameter is specified, search in the list of groups specified
   *   <li>If the group of the request is not a project, return that group
   *   <li>Otherwise, return all groups the user has access to, or that are under the project
   * </ol>
   *
   * @param req The generator request
   * @param res The generator response
   * @return The map of groups
   */
  public static @Nullable Map<Group, Boolean> loadGroupsToSearch(GeneratorRequest req, @Nullable GeneratorResponse res) {

    Database db = req.getDatabase();

    // get the group for this request and whether to search in all subgroups
    String prefix = null;
    Group context = "true".equals(req.getParameter(StandardParameters.allgroups)) ? null : req.getGroup();
    if (context != null) {
      if ("member".equals(context.getName())) {
        if (res != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "The member project cannot be searched.");
        }
        return null;
      }
      if (!GroupRule.isProject(context)) {
        // single group specified
        return Collections.singletonMap(context, false);
      }
      // Subgroups of a project are found by name prefix, e.g. project "proj" gives "proj-",
      // matching "proj-docs".
      prefix = context.getName() + "-";
    }

    // get user from the request to check permission
    // only required if a group is not specified or we are searching under a project
    UserDetails userdetails = null;
    Member reqMember = req.getMember();
    if (reqMember != null) {
      UserDetailsManager userManager = new UserDetailsManager();
      userdetails = userManager.get(db, reqMember.getId());
    }

    // userdetails required if (no group specified or group is a project)
    if (userdetails == null) {
      if (res != null) {
        String msg = "If " + (prefix == null ? "no group" : "a project") + " is specified then member is required.";
        res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, msg);
      }
      return null;
    }

    // the resulting map
    Map<Group, Boolean> groupsToSearch = new HashMap<>();

    // list of group names to look for in filters (if possible)
    List<String> filterBygroupNames = filterByGroupNames(req);

    try {
      String groups = req.getParameter(StandardParameters.groups);
      // Administrators skip the per-group access check, and only they can use searchgroups=all.
      boolean admin = MemberRule.isAdministrator(userdetails.flags());
      if (groups != null) {
        // get the groups (probably checks a little too thoroughly but it is better when dealing with permissions)
        String[] groupNames = groups.toLowerCase().split(",");
        for (String groupName : groupNames) {
          // Names left out by the group-name filters are dropped silently rather than rejected.
          if (filterBygroupNames.isEmpty() || filterBygroupNames.contains(groupName)) {
            // make sure this group is under the base group
            if (prefix != null && !groupName.startsWith(prefix)) {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "The group " + groupName + " is not under this project.");
              }
              return null;
            } else if (!admin && userdetails.getFlags(groupName) == null) {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "Access denied for group: " + groupName);
              }
              return null;
            }
            // get group
            Group found = DatabaseQuery.getGroupByName(db, groupName);
            if (found == null) {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "Group not found: " + groupName);
              }
              return null;
            }
            groupsToSearch.put(found, true);
          }
        }
        // May be empty when the filters exclude every listed group.
        return groupsToSearch;
      } else if (prefix != null && "all".equals(req.getParameter(StandardParameters.searchgroups)) && admin) {
        // look for sub-groups if the project is specified and "search in all subgroups" is true
        for (Group group : DatabaseQuery.getGroupsByNameStartsWith(db, prefix)) {
          if (filterBygroupNames.isEmpty() || filterBygroupNames.contains(group.getName())) {
            groupsToSearch.put(group, false);
          }
        }
        return groupsToSearch;
      } else {
        // not admin, or project not specified, or search in project is false
        // search in all the groups the user has access to or is in the project specified
        for (String groupName : userdetails.flags().keySet()) {
          // Personal groups and the member group are never searched through the member's own
          // access list.
          if (!GroupRule.isPersonalGroup(groupName) && !"member".equals(groupName)) {
            if (prefix == null || groupName.startsWith(prefix)) {
              if (filterBygroupNames.isEmpty() || filterBygroupNames.contains(groupName)) {
                Group group = DatabaseQuery.getGroupByName(db, groupName);
                if (group != null) {
                  groupsToSearch.put(group, false);
                }
              }
            }
          }
        }
        return groupsToSearch;
      }
    } catch (DatabaseException ex) {
      // Any database failure yields null, the same result as a rejected request.
      LOGGER.error("Failed to compute groups to search in", ex);
      if (res != null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load groups to search in: " + ex.getMessage());
      }
      return null;
    }
  }

  /**
   * Decides on the URLs index from the pstype filters. Only url filters give ONLY_URLS, only other
   * types give NO, and both or neither give YES. Negated pstype filters are not counted.
   */
  static UrlsInclusion searchIncludesURLs(GeneratorRequest req) {
    // Check request regarding URL index
    boolean predicateType = null != req.getParameter(StandardParameters.predicate)
        && ("predicate".equals(req.getParameter(StandardParameters.type, "predicate")));

    // search called for predicate - ensure it is included
    if (predicateType) return UrlsInclusion.YES;

    boolean yesToURLs = false;
    boolean otherTypes = false;
    // Backslash escapes commas inside a filter value.
    String[] filtersParam = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
    for (String filter : filtersParam) {
      if ("pstype:url".equals(filter) || "+pstype:url".equals(filter)) {
        yesToURLs = true;
      } else if (filter.startsWith("pstype:") || filter.startsWith("+pstype:")) {
        otherTypes = true;
      }
    }
    if (yesToURLs && !otherTypes) {
      return UrlsInclusion.ONLY_URLS;
    } else if (!yesToURLs && otherTypes) {
      return UrlsInclusion.NO;
    }
    return UrlsInclusion.YES;
  }

  /**
   * Returns the global catalog only loading it if necessary.
   *
   * @return The global catalog.
   */
  public static @Nullable Catalog getGlobalCatalog() {
    // Loaded on first use and cached. A failed load returns null without caching, so the next call
    // tries again.
    if (globalCatalog == null) {
      try (InputStream in = SearchUtils.class.getResourceAsStream(GLOBAL_CATALOG_PATH)) {
        globalCatalog = Catalogs.loadCatalog(GLOBAL_CATALOG_NAME, in);
      } catch (IOException ex) {
        LOGGER.error("Failed to load global catalog file", ex);
        return null;
      }
    }
    return globalCatalog;
  }

  /**
   * Returns the catalog to be used to search in the given indexes.
   * <p>
   * If the list of indexes only contains the URLs index, the catalog for URLs is used.
   * Otherwise:
   * - when there is no main group, the global catalog is used;
   * - when the main group is not a project, the catalog of the index for that group is used,
   *   or none if the group is not part of the list of indexes;
   * - when the main group is a project, the catalog for that project is used.
   * If the URLs index is included, a composite catalog is created on top of it.
   *
   * @param indexes    The indexes to search in.
   * @param mainGroup  The main group, might be {@code null} for global request.
   *
   * @return The catalog that can be used to search on all indexes
   */
  public static @Nullable Catalog loadCatalog(List<LuceneIndex> indexes, @Nullable Group mainGroup) {

    // if only URLs index return catalog for URLs
    boolean withURLs = indexes.contains(IndexMaster.getInstance().getURLsIndex());
    // A URLs-only search uses the URLs catalog whatever the main group is.
    if (withURLs && indexes.size() == 1) return Catalogs.getCatalog("urls");

    Catalog main = null;
    // if it is a project, or the only group whose context is a group get the corresponding catalog.
    if (mainGroup == null) {
      // No main group means results from all the indexes are possible, so the catalog is generic
      main = getGlobalCatalog();
    } else {
      if (!GroupRule.isProject(mainGroup)) {
        // it is a single group (not project, but could still have subgroups)
        for (LuceneIndex index : indexes) {
          // Primitive values are compared so that the boxed IDs compare by value, not by
          // reference.
          if (index instanceof GroupIndex g && g.getGroupID().longValue() == mainGroup.getId().longValue()) {
            main = Catalogs.getCatalog(index.getCatalog());
            break;
          }
        }
      } else {
        // The context is a project, use the whole project
        main = Catalogs.getCatalog(GroupIndex.getCatalogName(mainGroup));
      }
    }

    // A composite is built only when URLs are searched alongside a main catalog. A null main
    // catalog stays null even with URLs.
    return main != null && withURLs ? new CompositeCatalog(main) : main;
  }

  /**
   * Load the appropriate Analyzer for the groups being searched in.
   * <p>
   * This method is intended to be called after a catalog supposed to contain all the fields involved in one or
   * more indexes has been loaded.
   *
   * @param indexes   The indexes to search in.
   * @param mainGroup The main group being searched in.
   *
   * @return The analyzer to use or null.
   */
  public static @Nullable Analyzer loadAnalyzer(List<LuceneIndex> indexes, @Nullable Group mainGroup) {
    // Use the analyzer for the group if a single group is requested
    if (mainGroup == null) {
      try {
        return IndexAnalyzers.getAnalyzer(null);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        return null;
      }
    } else {
      boolean isProject = GroupRule.isProject(mainGroup);
      for (LuceneIndex index : indexes) {
        // For a project, the first index whose catalog name equals the project name supplies the
        // analyzer. For a single group, the first index with that group ID does.
        if ((isProject && mainGroup.getName().equals(index.getCatalog())) ||
            (!isProject && index instanceof GroupIndex groupIndex && groupIndex.getGroupID().longValue() == mainGroup.getId().longValue())) {
          return index.getAnalyzer();
        }
      }

      // No matching index means no analyzer.
      return null;
    }
  }

  /**
   * Create a single-valued facet.
   *
   * @param name The name of the facet also corresponding to its field
   * @param catalog The root Catalog
   *
   * @return a facet, or null if the catalog defines the field as a NumericType
   */
  public static @Nullable FlexibleFieldFacet createFacet(String name, Catalog catalog) {
    // The numeric check comes first, so a numeric field never gets a date or string facet.
    if (catalog.getNumericType(name) != null) return null; // no facets on numeric fields ever
    else if (catalog.getResolution(name) != null)
      return DateFieldFacet.newFacet(name, LuceneUtils.toResolution(catalog.getResolution(name)));
    else return StringFieldFacet.newFacet(name);
  }

  /**
   * Range and interval facets are skipped here because they are built by computeRangeFacets and
   * computeIntervalFacets. A numeric field throws with the facet name. A trailing '*' expands to
   * every catalog field with that prefix, marked dynamic. A field already listed is not added
   * again, so its first occurrence wins.
   */
  public static List<Facet> computeFacets(GeneratorRequest req, Catalog catalog, StandardParameters param) throws SearchException {
    List<Facet> thefacets = new ArrayList<>();
    // Split without an escape character, unlike the range facets.
    String[] facets = Strings.split(req.getParameter(param, ""), ',');
    for (String facet : facets) {
      if (facet.isEmpty()) continue;
      if (Ranges.isMultiRangeFacet(facet) || Intervals.isInterval(facet, catalog)) continue;
      if (catalog.getNumericType(facet) != null) {
        throw new SearchException(facet);
      }
      if (facet.charAt(facet.length() - 1) == '*') {
        for (String f : catalog.getFieldsByPrefix(facet.substring(0, facet.length() - 1))) {
          if (thefacets.stream().noneMatch(existing -> existing.field().equals(f))) {
            thefacets.add(new Facet(f, true));
          }
        }
      } else if (thefacets.stream().noneMatch(existing -> existing.field().equals(facet))) {
        thefacets.add(new Facet(facet, false));
      }
    }
    return thefacets;
  }

  /**
   * The facet type is chosen by precedence: numeric, then date resolution, then string.
   */
  public static FlexibleRangeFacet createRangeFacet(String name, Collection<FlexibleRangeFacet.Range> ranges, Catalog catalog) {
    if (catalog.getNumericType(name) != null) {
      NumericRangeFacet.Builder builder = new NumericRangeFacet.Builder().name(name).numeric(catalog.getNumericType(name));
      for (FlexibleRangeFacet.Range range : ranges) {
        builder.addRange(range);
      }
      return builder.build();
    } else if (catalog.getResolution(name) != null) {
      DateRangeFacet.Builder builder = new DateRangeFacet.Builder().name(name).resolution(LuceneUtils.toResolution(catalog.getResolution(name)));
      for (FlexibleRangeFacet.Range range : ranges) {
        builder.addRange(range);
      }
      return builder.build();
    } else {
      StringRangeFacet.Builder builder = new StringRangeFacet.Builder().name(name);
      for (FlexibleRangeFacet.Range range : ranges) {
        builder.addRange(range);
      }
      return builder.build();
    }
  }

  public static Map<String, Collection<FlexibleRangeFacet.Range>> computeRangeFacets(GeneratorRequest req, Catalog catalog, StandardParameters param) throws SearchException {
    Map<String, Collection<FlexibleRangeFacet.Range>> thefacets = new HashMap<>();
    String[] facets = Strings.split(req.getParameter(param, ""), ',', '\\');
    for (String facet : facets) {
      if (Intervals.isInterval(facet, catalog)) continue;
      Collection<Ranges.Range> ranges = Ranges.createMultiRanges(facet, catalog);
      if (ranges != null && !ranges.isEmpty()) {
        // convert to facet ranges
        Collection<FlexibleRangeFacet.Range> rr = new ArrayList<>();
        String fname = null;
        for (Ranges.Range r : ranges) {
          rr.add(r.toFacetRange());
          // The field of the last range is kept. The list is non-empty here, so fname is never
          // null below.
          fname = r.field();
        }

        // check field is known if not dynamic
        Collection<String> allnames = fname.charAt(fname.length() - 1) == '*' ?
            catalog.getFieldsByPrefix((fname.substring(0, fname.length() - 1))) : Collections.singletonList(fname);
        // All names expanded from one wildcard share the same range collection. A later facet on
        // the same field replaces an earlier one.
        for (String aname : allnames) {
          thefacets.put(aname, rr);
        }
      }
    }
    return thefacets;
  }

  public static Collection<Intervals.Interval> computeIntervalFacets(GeneratorRequest req, Catalog catalog, StandardParameters param) {
    List<Intervals.Interval> intervals = new ArrayList<>();
    String[] facets = Strings.split(req.getParameter(param, ""), ',');
    for (String facet : facets) {
      if (facet.isEmpty()) continue;
      Intervals.Interval interval = Intervals.createInterval(facet, catalog);
      if (interval != null) intervals.add(interval);
    }
    return intervals;
  }

  public static boolean disallowedGeneralField(String field) {
    // A leading sign is ignored, so "+psproperty-x" and "-psproperty-x" are caught as well.
    String name = field.startsWith("+") || field.startsWith("-") ? field.substring(1) : field;
    return name.startsWith("psproperty-") || name.startsWith("psinline-") || name.startsWith("psblock-");
  }

  public static void addFilter(String filter, @Nullable Catalog catalog,
                               ObvaVikQuery.Builder queryBuilder) {
    Matcher matcher = FILTER_PATTERN.matcher(filter);
    if (!matcher.matches()) return;

    String name = matcher.group(1);
    String value = matcher.group(2);

    if (!Strings.isEmpty(name)) {
      BooleanClause.Occur oc = BooleanClause.Occur.SHOULD;
      // "+" makes the filter required and "-" excludes matches. With no sign, the clause is
      // SHOULD.
      if (name.charAt(0) == '+') {
        name = name.substring(1);
        oc = BooleanClause.Occur.MUST;
      } else if (name.charAt(0) == '-') {
        name = name.substring(1);
        oc = BooleanClause.Occur.MUST_NOT;
      }

      // what type of filter should we add?
      FlintField.NumericType nt = catalog == null ? null : catalog.getNumericType(name);
      if (nt != null) {
        // numeric
        if (!Strings.isEmpty(value)) {
          try {
            queryBuilder.addNumericFilter(name, stringToNumber(value, nt), nt, oc);
          } catch (NumberFormatException ex) {
            LOGGER.warn("Ignoring filter {} as number is invalid format", filter);
          }
        }
      } else if (catalog != null && catalog.getResolution(name) != null) {
        queryBuilder.addDateFilter(name, stringToDate(value, LuceneUtils.toResolution(catalog.getResolution(name))), catalog.getResolution(name), oc);
      } else {
        queryBuilder.addStringFilter(name, value, oc);
      }
    } else {
      LOGGER.warn("Ignoring filter {} as it is an invalid format", filter);
    }
  }

  /**
   * Returns a Query containing all filters as sub-queries, using the catalog
   * to determine if the filter value is a number or a date
   *
   * @param req The generator request
   * @param catalog The catalog to use
   *
   * @return The base query set on the filters
   */
  public static Query loadFiltersAsQuery(GeneratorRequest req, @Nullable Catalog catalog) throws IndexException {
    // Create filters

    Map<String, StringTermFilter.Builder> stringFilters = new HashMap<>();
    Map<String, NumericTermFilter.Builder> numericFilters = new HashMap<>();
    Map<String, DateTermFilter.Builder> dateFilters = new HashMap<>();

    // check whether to add a filter on group name
    Group context = "true".equals(req.getParameter(StandardParameters.allgroups)) ? null : req.getGroup();

    String[] filters = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
    for (String filter : filters) {
      if (filter.isEmpty()) continue;

      // The raw filter is checked, sign included, before matching. A rejected field fails the
      // whole request instead of being skipped.
      if (context == null && disallowedGeneralField(filter)) {
        throw new IndexException("Cannot use field " + filter + " as a filter in global autosuggest", new IllegalArgumentException());
      }

      Matcher matcher = FILTER_PATTERN.matcher(filter);
      // A filter without a colon is skipped without logging, unlike one with an empty name.
      if (!matcher.matches()) continue;

      String name = matcher.group(1);
      String value = matcher.group(2);

      if (Strings.isEmpty(name)) {
        LOGGER.warn("Ignoring filter {} as it is an invalid format", filter);
        continue;
      }

      BooleanClause.Occur oc = BooleanClause.Occur.SHOULD;

      if (name.charAt(0) == '+') {
        name = name.substring(1);
        oc = BooleanClause.Occur.MUST;
      } else if (name.charAt(0) == '-') {
        name = name.substring(1);
        oc = BooleanClause.Occur.MUST_NOT;
      }

      // what type of filter should we add?
      FlintField.NumericType nt = catalog == null ? null : catalog.getNumericType(name);

      // Filters on the same field share one builder, so repeated values for a field are combined
      // in a single filter, each value keeping its own occur.
      if (nt != null) {
        if (!Strings.isEmpty(value)) {
          try {
            NumericTermFilter.Builder existing = numericFilters.get(name);
            if (existing == null) {
              numericFilters.put(name, new NumericTermFilter.Builder().name(name).addNumber(stringToNumber(value, nt), oc));
            } else {
              existing.addNumber(stringToNumber(value, nt), oc);
            }
          } catch (NumberFormatException ex) {
            LOGGER.warn("Ignoring filter {} as number is invalid format", filter);
          }
        }
      } else if (catalog != null && catalog.getResolution(name) != null) {
        DateTools.Resolution reso = LuceneUtils.toResolution(catalog.getResolution(name));
        DateTermFilter.Builder existing = dateFilters.get(name);
        if (existing == null) {
          dateFilters.put(name, new DateTermFilter.Builder().name(name).addDate(stringToDate(value, reso), oc));
        } else {
          existing.addDate(stringToDate(value, reso), oc);
        }
      } else {
        StringTermFilter.Builder existing = stringFilters.get(name);
        if (existing == null) {
          stringFilters.put(name, new StringTermFilter.Builder().name(name).addTerm(value, oc));
        } else {
          existing.addTerm(value, oc);
        }
      }
    }

    // Filters are chained: each filterQuery wraps the query built so far, strings first, then
    // numbers, then dates. With no usable filters, base stays null and null is returned.
    Query base = null;
    for (StringTermFilter.Builder f : stringFilters.values()) {
      base = f.build().filterQuery(base);
    }
    for (NumericTermFilter.Builder f : numericFilters.values()) {
      base = f.build().filterQuery(base);
    }
    for (DateTermFilter.Builder f : dateFilters.values()) {
      base = f.build().filterQuery(base);
    }

    return base;
  }

  /**
   * Numeric types other than these four give null. Parse errors propagate as
   * NumberFormatException, which callers catch.
   */
  private static @Nullable Number stringToNumber(String s, FlintField.NumericType type) {
    if (type == FlintField.NumericType.INT) {
      return Integer.parseInt(s);
    } else if (type == FlintField.NumericType.LONG) {
      return Long.parseLong(s);
    } else if (type == FlintField.NumericType.FLOAT) {
      return Float.parseFloat(s);
    } else if (type == FlintField.NumericType.DOUBLE) {
      return Double.parseDouble(s);
    } else return null;
  }

  private static @Nullable Date stringToDate(@Nullable String s, DateTools.@Nullable Resolution res) {
    // The resolution is only checked for null, not used to adjust the date.
    if (res == null || s == null || s.isEmpty()) return null;
    ISO8601 format = ISO8601.detectFormat(s);
    if (format == null) {
      LOGGER.warn("Ignoring invalid date {} in filter", s);
      return null;
    }
    String date = s;
    switch (format) {
      // Partial dates are completed to midnight UTC: "YYYY-MM-DD" becomes
      // "YYYY-MM-DDT00:00:00+00:00" and "YYYY" becomes "YYYY-01-01T00:00:00+00:00". Other detected
      // formats are parsed unchanged.
      case CALENDAR_DATE, WEEK_DATE -> date = date + "T00:00:00+00:00";
      case YEAR -> date = date + "-01-01T00:00:00+00:00";
    }
    try {
      return ISO8601.DATETIME.parse(date);
    } catch (ParseException ex) {
      LOGGER.warn("Ignoring invalid date {} in filter", s);
      return null;
    }
  }

  public static int getIntParameter(GeneratorRequest req, StandardParameters name, int defaultValue) {
    String val = req.getParameter(name);
    // Only unsigned digit strings are accepted, so "-1" or "+5" give the default. A digit string
    // beyond the int range makes parseInt throw NumberFormatException.
    if (val != null && val.matches("^\\d+$")) {
      return Integer.parseInt(val, 10);
    } else {
      return defaultValue;
    }
  }

  /**
   * A facet field name, with dynamic set when the field came from a wildcard expansion in
   * computeFacets.
   */
  public static final class Facet {
    private final String field;
    private final boolean dynamic;

    public Facet(String f, boolean d) {
      this.field = f;
      this.dynamic = d;
    }

    public String field() {
      return field;
    }

    public boolean dynamic() {
      return dynamic;
    }
  }

  /**
   * Attempts to optimize the loading of groups to search in by matching the filters
   * if they filter by group names directly to reduce the number of groups to check.
   *
   * @param req The generator request
   *
   * @return The list of group names that can be checked,
   * or an empty list if it cannot be optimized.
   */
  private static List<String> filterByGroupNames(GeneratorRequest req) {
    // An empty list means no narrowing: every candidate group is kept.
    boolean canOptimize = canOptimizeGroupFilters(req);
    if (!canOptimize) return Collections.emptyList();

    String[] filters = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
    List<String> groupNames = new ArrayList<>();

    String field = "psgroupname";
    // Index just past "psgroupname:", 12, so "psgroupname:proj-a" yields "proj-a".
    int from = field.length() + 1;

    for (String filter : filters) {
      // checks if filter on group name
      if (filter.startsWith(field + ":")) {
        String name = filter.substring(from);
        // A single name with characters outside word characters and hyphens disables narrowing
        // entirely, rather than just skipping that name.
        if (!name.matches("^[\\w-]+$")) return Collections.emptyList();
        groupNames.add(name);
      }
    }
    return groupNames;
  }

  private static boolean canOptimizeGroupFilters(GeneratorRequest req) {
    // When psgroupname is requested as a flexible facet, the group list is not narrowed to the
    // filtered names.
    String[] fields = req.getParameter("flexiblefacets", "").split(",");
    for (String field : fields) if ("psgroupname".equals(field)) return false;
    return true;
  }

}
