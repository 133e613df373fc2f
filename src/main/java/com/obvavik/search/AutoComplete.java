package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.index.Term;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.lucene.LuceneIndex;
import org.slf4j.LoggerFactory;

/**
 * Autocompletes a term using the terms found in the search indexes.
 *
 * The list of groups for which to search should be specified in the request. The group/prefix
 * parameter provides a comma-separated list of groups (and/or group prefixes) for search.
 */
@Requires(database=true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class AutoComplete implements Generator, SingleCheck {

  /**
   * Sorts terms by text.
   */
  private static final Comparator<Term> COMPARATOR = Comparator.comparing(Term::text);

  /**
   * Default maximum of terms to return.
   */
  public static final int DEFAULT_MAX_TERMS = 20;

  /**
   * Divides by 4 to get the similarity ratio
   */
  public static final int DEFAULT_SIMILARITY_RATIO = 4;

  /**
   * Constructor
   */
  public AutoComplete() {
    // nop
  }

  /**
   * Returns the permission checker.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Better to get Member and Group, just in case we have no permission to view members
    Member member = req.getMember();
    Group group = req.getGroup();
    // Has both
    if (member != null && group != null) {
      // When both are present, the member check wraps the group check, so both must pass.
      return new ViewMemberCheck(member, new ViewGroupCheck(group));
    }
    // Only member
    else if (member != null) {
      return new ViewMemberCheck(member);
    }
    // Only Group
    else if (group != null) {
      return new ViewGroupCheck(group);
    }
    // With no member and no group, only an authenticated internal request is allowed.
    return new AuthenticatedInternalCheck();
  }

  /**
   * Finds the matching terms and prints them in the expected format.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // "fields" takes precedence over "field", and "pstitle,pscontent" is used when neither is
    // given.
    String[] fields = Strings.split(req.getParameter(StandardParameters.fields, req.getParameter(StandardParameters.field, "pstitle,pscontent")), ',');
    String text = req.getParameter(StandardParameters.term, "");
    long max = req.getParameter(StandardParameters.max_terms, DEFAULT_MAX_TERMS);
    // Only the exact value "true" turns on either flag; anything else leaves it off.
    boolean prefixOnly = "true".equals(req.getParameter(StandardParameters.prefix_only, "false"));
    boolean urlsOnly = "true".equals(req.getParameter(StandardParameters.urls_only, "false"));

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("autocomplete");
    out.field("term", text);

    // Empty term
    if (Strings.isEmpty(text)) {
      // No terms!
      res.setStatus(GeneratorStatus.BAD_REQUEST);
      // The status is set to 400, but the object is still closed and flushed at the end.
      out.field("no-term", "true");

    } else {
      // Load catalog and indexes
      List<Index> indexes;
      Catalog catalog = null;

      if (urlsOnly) {
        // Only look for URLs
        Index index = IndexMaster.getInstance().getURLsIndex();
        indexes = Collections.singletonList(index);
        // The URLs-only path does not load any groups and searches only the URLs index.
        catalog = Catalogs.getCatalog(index.getCatalog());

      } else {
        // Groups
        Map<Group, Boolean> groups = SearchUtils.loadGroupsToSearch(req, res);
        // Indexes
        List<LuceneIndex> luceneIndexes = SearchUtils.loadIndexes(req, res, groups);
        // A null list ends processing at once, with no further output.
        if (luceneIndexes == null) { return; }
        indexes = luceneIndexes.stream().map(i -> (Index)i).collect(Collectors.toList());
        if (indexes.isEmpty()) {
          out.field("no-index", "true");
        } else {
          // Catalog
          catalog = SearchUtils.loadCatalog(luceneIndexes, req.getGroup());
        }
      }
      // Copy all fields
      List<String> allfields = new ArrayList<>();
      // Without a catalog no field is kept, so the term lookups get an empty field list.
      if (catalog != null) {
        for (String field : fields) {
          if (!field.isEmpty()) {
            // With wildcard?
            if (field.charAt(field.length() - 1) == '*') {
              // A trailing "*" expands to every catalog field starting with the text before it, so
              // "ps*" matches all fields beginning with "ps". Duplicates are dropped and
              // first-seen order is kept.
              for (String f : catalog.getFieldsByPrefix(field.substring(0, field.length() - 1))) {
                if (!allfields.contains(f)) { allfields.add(f); }
              }
            } else if (!allfields.contains(field)) {
              allfields.add(field);
            }
          }
        }
      }
      // Only if we have indexes to read
      if (!indexes.isEmpty()) {

        // Autocomplete!
        IndexMaster master = IndexMaster.getInstance();
        try {
          List<Term> terms = master.getPrefixTerms(indexes, allfields, text, max);
          boolean prefix = true;
          // If no result, try without prefix
          if (terms.isEmpty() && !prefixOnly) {
            // The edit distance allowed is the term length divided by 4, with a minimum of 1. For
            // example, "cat" gives 0, raised to 1, and "searching" (9 characters) gives 2.
            int similarity = Math.floorDiv(text.length(), DEFAULT_SIMILARITY_RATIO);
            if (similarity <= 0) similarity = 1;
            terms = master.getSimilarTerms(indexes, allfields, text, similarity, max);
            prefix = false;
          }

          // Sort terms
          terms.sort(COMPARATOR);

          out.startCollection("terms", OutputPrinter.CollectionOption.JSON_ONLY);
          for (Term term : terms) {
            out.startObject("term");
            out.field("field", term.field());
            out.field("text", term.text());
            // A single flag covers the whole list: either every term is a prefix match or every
            // term is a similar-term match.
            out.field("prefix", Boolean.toString(prefix));
            out.endObject();
          }
          out.endCollection();

        } catch (IndexException ex) {
          LoggerFactory.getLogger(AutoComplete.class).error("Failed to perform autocomplete", ex);
          // Output already written stays in place; the error status is set afterwards.
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to perform autocomplete: "+ex.getMessage());
        }
      }
    }
    out.endObject();
    out.flush();
  }
}
