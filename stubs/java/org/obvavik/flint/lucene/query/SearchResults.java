// Stand-in for org.obvavik.flint.lucene.query.SearchResults (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollectorManager;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The results of a search: all the hits up to the end of the requested page and the total number of hits.
 * Holds its searcher (and readers) until {@link #terminate()}.
 */
public final class SearchResults {

  private final SearchQuery query;

  private final ScoreDoc[] scoreDocs;

  private final int total;

  private @Nullable IndexSearcher searcher;

  private final Runnable release;

  /**
   * Runs the query (sorted by its sort, else by score) up to the end of the page; the caller releases on failure.
   *
   * @param query    the query
   * @param paging   the page wanted
   * @param searcher the searcher, kept until {@link #terminate()}
   * @param release  gives the searcher back, run once by {@link #terminate()}
   *
   * @throws IOException if thrown by Lucene
   */
  public SearchResults(SearchQuery query, SearchPaging paging, IndexSearcher searcher, Runnable release) throws IOException {
    this.query = query;
    this.searcher = searcher;
    this.release = release;
    Query q = query.isEmpty() ? null : query.toQuery();
    Sort sort = query.getSort();
    int max = (int) Math.max(1, Math.min((long) paging.getPage() * paging.getHitsPerPage(), searcher.getIndexReader().maxDoc()));
    TopDocs docs = null;
    if (q != null && (sort == null || Sort.RELEVANCE.equals(sort))) {
      docs = searcher.search(q, new TopScoreDocCollectorManager(max, null, Integer.MAX_VALUE));
    } else if (q != null) {
      docs = searcher.search(q, new TopFieldCollectorManager(sort, max, null, Integer.MAX_VALUE));
    }
    this.scoreDocs = docs == null ? new ScoreDoc[0] : docs.scoreDocs;
    this.total = docs == null ? 0 : (int) docs.totalHits.value;
  }

  /** @return the total number of hits */
  public int getTotalNbOfResults() {
    return this.total;
  }

  /** @return true if nothing matched */
  public boolean isEmpty() {
    return this.total == 0;
  }

  /** @return the hits from the first one to the end of the requested page (score NaN when sorted by fields) */
  public ScoreDoc[] getScoreDoc() {
    return this.scoreDocs;
  }

  /** @return the stored fields of a hit */
  public Document getDocument(int docId) throws IndexException {
    try {
      return searcher().storedFields().document(docId);
    } catch (IOException ex) {
      throw new IndexException("Failed to load document " + docId, ex);
    }
  }

  /** @return the searcher that produced the results, until terminated */
  public IndexSearcher searcher() throws IndexException {
    if (this.searcher == null) throw new IndexException("Search results already terminated", new IllegalStateException());
    return this.searcher;
  }

  /** @return the query that produced the results */
  public SearchQuery query() {
    return this.query;
  }

  /** Releases the searcher and readers (once). */
  public void terminate() {
    if (this.searcher == null) return;
    this.searcher = null;
    this.release.run();
  }

  /**
   * Writes a document built for indexing as iXML ({@code <document><field name=..>value</field>...</document>});
   * date fields also get their ISO 8601 value at the given offset from UTC (in ms) as {@code datetime}.
   */
  public static void flintDocumentToXML(FlintDocument doc, int timezoneOffset, XMLWriter xml) throws IOException {
    xml.openElement("document", true);
    for (FlintField f : doc.fields()) {
      xml.openElement("field");
      xml.attribute("name", f.name());
      if (!f.tokenize()) xml.attribute("tokenize", "false");
      if (!f.store()) xml.attribute("store", "false");
      xml.attribute("numeric-type", LuceneUtils.toName(f.numeric()));
      xml.attribute("doc-values", LuceneUtils.toName(f.docValues()));
      xml.attribute("date-format", f.dateFormat());
      xml.attribute("date-resolution", LuceneUtils.toName(f.resolution()));
      if (f.dateFormat() != null && f.value() != null) {
        try {
          SimpleDateFormat format = new SimpleDateFormat(f.dateFormat());
          format.setTimeZone(TimeZone.getTimeZone("UTC"));
          xml.attribute("datetime", format.parse(f.value().trim()).toInstant().atOffset(ZoneOffset.ofTotalSeconds(timezoneOffset / 1000))
              .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
        } catch (ParseException | IllegalArgumentException ex) {
          // not a valid date: the value alone is written
        }
      }
      xml.writeText(f.value());
      xml.closeElement();
    }
    xml.closeElement();
  }
}
