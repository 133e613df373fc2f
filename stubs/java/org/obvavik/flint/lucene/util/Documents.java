// Stand-in for org.obvavik.flint.lucene.util.Documents (the maker's indexing library): counts and text extracts.
package org.obvavik.flint.lucene.util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;

/** Utilities over the documents of an index. */
public final class Documents {

  private Documents() {
  }

  /** @return the number of documents matching the query (0 for a null query) */
  public static int count(IndexSearcher searcher, @Nullable Query query) throws IOException {
    return query == null ? 0 : searcher.count(query);
  }

  /**
   * An XML extract of about {@code length} characters around the first occurrence of the term (case-insensitive),
   * text escaped and each occurrence wrapped in {@code <term>}.
   *
   * @return the extract or null if the term is not in the text
   */
  public static @Nullable String extract(String text, String term, int length) {
    if (term.isEmpty()) return null;
    Matcher m = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
    if (!m.find()) return null;
    int start = Math.max(0, m.start() - Math.max(0, length - term.length()) / 2);
    int end = Math.min(text.length(), start + Math.max(length, term.length()));
    StringBuilder xml = new StringBuilder();
    int at = start;
    m.region(start, end);
    while (m.find()) {
      xml.append(escape(text.substring(at, m.start()))).append("<term>").append(escape(m.group())).append("</term>");
      at = m.end();
    }
    return xml.append(escape(text.substring(at, end))).toString();
  }

  /** Escapes text for XML. */
  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
