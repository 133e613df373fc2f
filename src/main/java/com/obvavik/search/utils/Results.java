/*
 * Writes a page of Lucene search results to an OutputPrinter: paging figures first, then one
 * object per hit with id, score, an optional highlighted extract and the document's printable
 * fields with type hints. The page-level print picks the hits for the page from the score docs and
 * hands each to the per-document print, sharing one ResultsHighlighter across the whole page. For
 * documents whose pstype is url, group name and group id fields are printed only when they match
 * one of the supplied groups. Date and numeric fields get an extra type attribute, and a date that
 * can't be parsed falls back to its raw value.
 */
package com.obvavik.search.utils;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexAnalyzers;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.util.Dates;
import org.obvavik.flint.lucene.util.Highlighter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Results {

  private static final Logger LOGGER = LoggerFactory.getLogger(Results.class);

  /**
   * Added to the raw zone offset when daylight time is in effect at the moment of the call.
   */
  private static final int ONE_HOUR_IN_MS   = 3600000;

  /**
   * Length passed to the highlighter when building each extract.
   */
  private static final int EXTRACT_LENGTH = 200;

  /**
   * Field values at or above this length are cut to it before highlighting.
   */
  private static final int MAX_FIELD_LENGTH_FOR_EXTRACT = 1000000;

  /**
   * The paging hits are 1-based and inclusive. For example, if firstHit is 11 and lastHit is 20,
   * score doc indexes 10 to 19 are printed. IndexException can come from building the highlighter.
   */
  public static void print(SearchResults results, SearchPaging paging,
      @Nullable Collection<String> extractFields, int maxFieldSize, Catalog catalog,
      Analyzer analyser, @Nullable Collection<Group> groups,
      OutputPrinter out) throws IndexException {
    out.startObject("results");
    int totalResults = results.getTotalNbOfResults();
    int firstHit = paging.getFirstHit();
    int lastHit = paging.getLastHit(totalResults);
    out.field("page", paging.getPage());
    out.field("page-size", paging.getHitsPerPage());
    out.field("total-pages", paging.getPageCount(totalResults));
    out.field("total-results", totalResults);
    // Both bounds are omitted when nothing matched.
    if (totalResults > 0) {
      out.field("first-result", firstHit);
      out.field("last-result",  lastHit);
    }
    try {
      // Built once per page, and only when extract fields are given; null turns extracts off in
      // the per-document print.
      ResultsHighlighter highlighter = extractFields == null ||
                                       extractFields.isEmpty() ?  null :
                                       new ResultsHighlighter(results, analyser, extractFields);
      // Print out results
      ScoreDoc[] scoreDocs = results.getScoreDoc();
      out.startCollection("result", OutputPrinter.CollectionOption.JSON_ONLY);
      for (int i = firstHit - 1; i < lastHit; i++) {
        // Score
        float score = scoreDocs[i].score;
        // find the doc
        Document doc = results.getDocument(scoreDocs[i].doc);
        // catalog and groups are passed on unchanged, so the same date and group rules apply to
        // every hit.
        print(doc, score, highlighter, analyser, maxFieldSize, catalog, groups, out);
      }
      out.endCollection();
    } finally {
      // Runs even if a document fails, so the results object is closed.
      out.endObject();
    }
  }

  /**
   * A null catalog turns off date detection, and null groups turns off group filtering. A NaN
   * score is left out of the output.
   */
  public static void print(Document doc, float score, @Nullable ResultsHighlighter highlighter,
      Analyzer analyser, int maxFieldSize, @Nullable Catalog catalog,
      @Nullable Collection<Group> groups, OutputPrinter out) {
    out.startObject("result");
    // The id is printed only when the document stores psid.
    String psid = doc.get("psid");
    if (psid != null) {
      out.field("id", psid);
    }
    if (!Float.isNaN(score)) {
      out.field("score", Float.toString(score));
    }
    try {
      // Only url documents have their group fields filtered.
      boolean isURL = "url".equals(doc.get("pstype"));
      if (highlighter != null) {
        highlighter.printExtract(doc, out);
      }
      out.startCollection("fields", OutputPrinter.CollectionOption.JSON_ONLY);
      for (IndexableField f : doc.getFields()) {
        // Fields that the analyzer marks as prefix fields are internal and never printed.
        if (IndexAnalyzers.isAnalyzerPrefixField(analyser, f.name())) {
          continue;
        }
        String value = Fields.toString(f);
        // Skip if not authorised
        if (isURL && value != null && groups != null &&
          ("psgroupname".equals(f.name()) || "psgroupid".equals(f.name()))) {
          // psgroupname values are compared with each group's name, and psgroupid values with the
          // group id as text.
          boolean checkName = "psgroupname".equals(f.name());
          boolean found = false;
          for (Group gp : groups) {
            if (checkName && value.equals(gp.getName()) || (!checkName && value.equals(gp.getId().toString()))) {
              found = true;
              break;
            }
          }
          // With no matching group, the field is dropped; the rest of the document still prints.
          if (!found) continue;
        }

        // Get the type
        String type = null;
        String asDate = null;
        // The type is taken from the boxed class; any other Number subclass leaves type null, so
        // no numeric-type is printed.
        Number number = f.numericValue();
        if (number != null) {
          if (number instanceof Long) {
            type = "long";
          } else if (number instanceof Double) {
            type = "double";
          } else if (number instanceof Integer) {
            type = "int";
          } else if (number instanceof Float)  {
            type = "float";
          }
        } else if (!Strings.isEmpty(value) && catalog != null && catalog.getResolution(f.name()) != null) {
          // Values longer than 8 characters are parsed as a datetime with the local offset.
          // Shorter ones are parsed as a date and typed date only if the ISO result has 10
          // characters. If parsing fails, type stays null and the raw value is printed.
          try {
            if (value.length() > 8) {
              asDate = Dates.toISODateTime(value, getTimezoneOffset());
              type = "datetime";
            } else {
              asDate = Dates.toISODate(value);
              if (asDate.length() == 10) {
                type = "date";
              }
            }
          } catch (ParseException ex) {
            // nothing to do, we will output value
            LOGGER.warn("Unparseable date found {} in index", value);
          }
        }

        // the value
        if (value != null && value.length() < maxFieldSize) {
          // Null values, and values of maxFieldSize characters or more, are skipped together with
          // their name and type.
          out.startObject("field");
            out.field("name", f.name());
            if ("date".equals(type)) {
              out.field("date", asDate);
            } else if ("datetime".equals(type)) {
              out.field("datetime", asDate);
            } else if (type != null) {
              out.field("numeric-type", type);
            }
            // Fields holding a binary value are flagged as compressed.
            if (f.binaryValue() != null) {
              out.field("compressed", true);
            }
            out.field("value", value, OutputPrinter.FieldOption.XML_TEXT);
          out.endObject();
        }
      }
      out.endCollection();
    } finally {
      out.endObject();
    }
  }

  /**
   * The offset is worked out from the current moment, not from the date being converted. For
   * example, a raw offset of 3600000 during daylight time gives 7200000.
   */
  private static int getTimezoneOffset() {
    TimeZone tz = TimeZone.getDefault();
    int timezoneOffset = tz.getRawOffset();
    if (tz.inDaylightTime(new Date()))
      timezoneOffset += ONE_HOUR_IN_MS;
    return timezoneOffset;
  }

  /**
   * An helper class to manage extracts and highlights.
   *
   */
  private static class ResultsHighlighter {

    /**
     * Kept only to build the fallback highlighter.
     */
    private final IndexSearcher searcher;

    /**
     * The query which returned those results.
     */
    private final SearchQuery query;

    /**
     * The highlighter used to build extracts.
     */
    private final Highlighter highlighter;

    /**
     * The fields that should be highlighted.
     */
    private final Collection<String> extractFields;

    /**
     * To generate highlight when searcher has too many terms
     */
    private @Nullable PSHighlighter fallback = null;

    /**
     * The highlighter is built from this page's query, and matched terms are marked with the tag
     * term.
     */
    ResultsHighlighter(SearchResults results, Analyzer analyzer, Collection<String> extractFields) throws IndexException {
      this.searcher = results.searcher();
      this.query = results.query();
      this.extractFields = extractFields;
      this.highlighter = new Highlighter(this.query.toQuery(), analyzer);
      this.highlighter.setMarkerTag("term");
    }

    /**
     * Walks the extract fields in the given order and each value of each field, printing the first
     * extract the highlighter returns, so a document gets at most one extract. If the query has
     * too many clauses, the fallback is created once and reused for later documents.
     */
    void printExtract(Document doc, OutputPrinter out) {
      try {
        // find a highlight
        for (String field : this.extractFields) {
          IndexableField[] fields = doc.getFields(field);
          for (IndexableField f : fields) {
            String value = f == null ? null : Fields.toString(f);
            if (value != null) {
              if (value.length() >= MAX_FIELD_LENGTH_FOR_EXTRACT) {
                // For example, a value of 1,500,000 characters is highlighted from its first
                // 1,000,000 only.
                value = value.substring(0, MAX_FIELD_LENGTH_FOR_EXTRACT); // prevent OutOfMemoryErrors:
              }
              String extract = this.highlighter.highlight(field, value, EXTRACT_LENGTH);
              if (extract != null) {
                out.startObject("extract");
                out.field("name", field);
                out.field("extract", extract, OutputPrinter.FieldOption.XML_COPY);
                out.endObject();
                return; // return once we have one
              }
            }
          }
        }
      } catch (IndexSearcher.TooManyClauses ex) {
        // fallback to PSHighlighter
        if (this.fallback == null)
          this.fallback = new PSHighlighter(searcher, query, extractFields);
        this.fallback.extract(doc, out);
      }
    }
  }

}
