package com.obvavik.search;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.Beta;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generator to get information about the search index.
 *
 * <p>Reports the format of the index and how many groups have a current, old or
 * obsolete index version.
 */
@Requires(database=true)
@Beta
public final class About implements Generator, Cacheable {

  /**
   * HTTP attribute key for the group counts array.
   *
   * <p>Stores a {@code Integer[]} (current, old, obsolete) for the filtered groups.
   */
  private static final String NUMBER_ATTRIBUTE = "com.obvavik.search.About.numbers";

  /**
   * HTTP attribute key for the personal group counts array.
   *
   * <p>Stores a {@code Integer[]} (current, old, obsolete) for the personal groups.
   */
  private static final String PERSONAL_NUMBER_ATTRIBUTE = "com.obvavik.search.About.personal";

  /**
   * HTTP attribute key for the urls index version number.
   *
   * <p>Stores a {@code String} with the current urls index version.
   */
  private static final String URLS_VERSION_ATTRIBUTE = "com.obvavik.search.About.urlsVersion";

  /**
   * {@inheritDoc}
   *
   * <p>The ETag is based on the groups filter (and any other conditions/variables
   * which might change). ETag format is:
   * <pre>
   * prefix-numbers
   * -
   * </pre>
   * <ul>
   * <li>prefix is a number depending on the prefix parameter</li>
   * <li>numbers are 3 numbers: <tt>current-old-obsolete</tt></li>
   * </ul>
   */
  @Override
  public String getETag(GeneratorRequest req) {
    // Only the exact value "personal" adds the personal group counts to the ETag and to the
    // output.
    boolean personal = "personal".equals(req.getParameter(StandardParameters.include));
    String prefix = req.getParameter(StandardParameters.prefix, "");

    try {
      Database db = req.getDatabase();

      // Calculate numbers
      Integer[] numbers = sumIndexVersionNumbers(db, prefix);
      // Saved on the request so that process() can reuse these counts instead of running the same
      // queries again.
      req.getHttpServletRequest().setAttribute(NUMBER_ATTRIBUTE, numbers);
      // The prefix hash keeps ETags for different prefix filters apart, even when their counts
      // happen to match.
      StringBuilder etag = new StringBuilder().append(prefix.hashCode());
      // Any change in the current, old or obsolete counts changes the ETag, so cached output goes
      // stale when the counts change.
      etag.append("-"+numbers[0]+"-"+numbers[1]+"-"+numbers[2]);
      if (personal) {
        Integer[] personalNumbers = DatabaseQuery.getPersonalGroupsIndexVersionNumbers(db);
        req.getHttpServletRequest().setAttribute(PERSONAL_NUMBER_ATTRIBUTE, personalNumbers);
        etag.append("-"+personalNumbers[0]+"-"+personalNumbers[1]+"-"+personalNumbers[2]);
      }

      // The urls index version only applies to a global request, which is the same condition that
      // process() uses.
      if (prefix.isEmpty()) {
        // grab index version
        Group publicGroup = GroupRule.getPublicGroup(db);
        // A group with no index version is reported as "0".
        String version = publicGroup.getIndexVersion() == null ? "0" : publicGroup.getIndexVersion().toString();
        req.getHttpServletRequest().setAttribute(URLS_VERSION_ATTRIBUTE, version);
        etag.append("-"+version);
      }
      return etag.toString();

    } catch (QueryFailedException ex) {
      // Because we don't want to fail this (can be executed on any group)
      // Then we'll handle the error if there is an actual request
      return null;
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    String prefix = req.getParameter(StandardParameters.prefix, "");
    boolean personal = "personal".equals(req.getParameter(StandardParameters.include));

    // Get response numbers
    Integer[] numbers;
    // The instanceof test also covers a missing attribute, which happens when getETag did not run
    // or failed before storing the counts.
    Object loaded = req.getHttpServletRequest().getAttribute(NUMBER_ATTRIBUTE);
    if (loaded instanceof Integer[]) {
      numbers = (Integer[])loaded;
    } else {
      try {
        numbers = sumIndexVersionNumbers(db, prefix);
      } catch (QueryFailedException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load Index Version numbers: "+ex.getMessage());
        return;
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("about-index");
    out.startObject("index");
    out.field("version", Settings.CURRENT_INDEX_VERSION.intValue());
    out.endObject();
    out.startObject("groups");
    if (prefix != null) {
      out.field("prefix", prefix);
    }
    out.field("current", numbers[0].intValue());
    out.field("old", numbers[1].intValue());
    out.field("obsolete", numbers[2].intValue());
    out.endObject();

    // Personal groups data?
    if (personal) {
      // Get response numbers
      Integer[] personalNumbers;
      loaded = req.getHttpServletRequest().getAttribute(PERSONAL_NUMBER_ATTRIBUTE);
      if (loaded instanceof Integer[]) {
        personalNumbers = (Integer[])loaded;
      } else {
        try {
          personalNumbers = DatabaseQuery.getPersonalGroupsIndexVersionNumbers(db);
        } catch (QueryFailedException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load personal groups Index Version numbers: "+ex.getMessage());
          return;
        }
      }
      out.startObject("personal-groups");
      out.field("current", personalNumbers[0].intValue());
      out.field("old", personalNumbers[1].intValue());
      out.field("obsolete", personalNumbers[2].intValue());
      out.endObject();
    }

    // urls index version (only on global)
    if (prefix.isEmpty()) {
      out.startObject("urls");
      String version = null;

      // Load urls index version (this is on the public group!)
      loaded = req.getHttpServletRequest().getAttribute(URLS_VERSION_ATTRIBUTE);
      if (loaded instanceof String) {
        version = (String)loaded;
      } else {
        try {
          Group publicGroup = GroupRule.getPublicGroup(db);
          version = publicGroup.getIndexVersion() == null ? "0" : publicGroup.getIndexVersion().toString();
        } catch (DatabaseException ex) {
          // This failure goes into the output as a field rather than a response error; the version
          // then prints as "0".
          out.field("error", "failed to load urls index version: "+ex.getMessage());
        }
      }
      out.field("version", version == null ? "0" : version);
      out.endObject();
    }
    out.endObject();
  }

  /**
   * For each group prefix, sums up the index version numbers.
   *
   * <p>Avoid looking at already included prefixes...
   *
   * @param groupPrefixes  The group prefixes to search (comma separated).
   *
   * @return The index version numbers sumed up.
   * @throws QueryFailedException When failing to run the SQL query.
   */
  private Integer[] sumIndexVersionNumbers(Database db, String groupPrefixes)
      throws QueryFailedException {
    // Counts are in the order current, old, obsolete, and start at zero so that skipped prefixes
    // add nothing.
    Integer[] numbers = new Integer[]{0, 0, 0};
    List<String> prefixes = new ArrayList<>();

    // Loop on each prefix (can be more than one)
    for (String pref : groupPrefixes.split(",")) {
      // Each prefix is trimmed and given a trailing "-", so "a" becomes "a-" and is not treated as
      // covering "ab-".
      if (!pref.isEmpty() && !pref.trim().endsWith("-")) {
        pref = pref.trim() + "-";
      } else {
        pref = pref.trim();
      }
      prefixes.add(pref);
    }
    // Then sort
    Collections.sort(prefixes);

    // Now check each
    String ancestor = " ";
    // Sorting places every prefix directly before the prefixes that extend it, so comparing with
    // the last kept prefix is enough. For example, "a, a-b" gives "a-" and "a-b-", and the second
    // is skipped. A duplicate is skipped the same way. An empty entry sorts first and, because
    // every string starts with "", every other prefix is then skipped. The starting value " "
    // matches no trimmed prefix, so the first prefix is always queried.
    for (String pref : prefixes) {
      if (pref.startsWith(ancestor)) {
        continue; // avoid any group if a shorter prefix already included
      }
      ancestor = pref;
      // Run query to find version numbers
      Integer[] num = DatabaseQuery.getIndexVersionNumbers(db, pref);
      numbers[0]+=num[0];
      numbers[1]+=num[1];
      numbers[2]+=num[2];
    }
    return numbers;
  }
}
