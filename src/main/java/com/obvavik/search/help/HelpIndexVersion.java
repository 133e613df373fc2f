package com.obvavik.search.help;

import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query to retrieve the version of the help index
 * which is based on the date of the most recently
 * modified document in the index.
 */
public class HelpIndexVersion implements SearchQuery {

  /**
   * Logger for class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexVersion.class);

  /**
   * Returns the version of the help index.
   *
   * <p>The version is based on the date of the most recently
   * modified document in the index.
   *
   * @return The last modified date of the documents in the index,
   *         or {@code null} if the index is unavailable or could not be queried.
   */
  public static @Nullable Instant getHelpIndexVersion() {
    HelpIndex index = IndexMaster.getInstance().getHelpIndex();
    if (index == null) return null;
    HelpIndexVersion query = new HelpIndexVersion();
    try {
      // The query sorts newest first and asks for one hit. Because yyyyMMddHHmmss sorts lexically
      // in time order, that hit is the latest document.
      SearchResults results = LuceneIndexQueries.query(index, query, new SearchPaging(1, 1));
      // An empty index gives the epoch rather than null, so an empty index can be told apart from
      // one that is unavailable.
      if (results.isEmpty()) return Instant.EPOCH;
      Document result = results.getDocument(results.getScoreDoc()[0].doc);
      String lastModified = result.get(HelpIndex.HELP_LAST_MODIFIED);
      // When the newest hit has no last-modified field, the epoch is returned.
      if (lastModified == null)
        return Instant.EPOCH;
      // The stored value is parsed in the system default zone to match how HelpIndex formatted it.
      return LocalDateTime
          .from(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").parse(lastModified))
          .atZone(ZoneId.systemDefault()).toInstant();
    } catch (IndexException | NumberFormatException ex) {
      LOGGER.error("Failed to retrieve help index version", ex);
      return null;
    }
  }

  @Override
  public boolean isEmpty() {
    // Returning false here means the query always runs.
    return false;
  }

  @Override
  public Query toQuery() {
    return new MatchAllDocsQuery();
  }

  @Override
  public Sort getSort() {
    // With reverse set to true, the newest last-modified value comes first.
    return new Sort(new SortField(HelpIndex.HELP_LAST_MODIFIED, SortField.Type.STRING, true));
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.emptyElement("index-version-query");
  }

}
