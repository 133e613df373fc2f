// Stand-in for org.obvavik.flint.lucene.search.Fields (the maker's indexing library): field names and values.
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.IndexableField;
import org.jspecify.annotations.Nullable;

/** Utilities for fields. */
public final class Fields {

  private Fields() {
  }

  /** Field names to boosts: {@code name^2.5} gives a boost of 2.5, a plain name 1.0. */
  public static Map<String, Float> asBoostMap(List<String> fields) {
    Map<String, Float> map = new LinkedHashMap<>();
    for (String f : fields) {
      int caret = f.lastIndexOf('^');
      try {
        if (caret > 0) map.put(f.substring(0, caret), Float.parseFloat(f.substring(caret + 1)));
        else map.put(f, 1.0f);
      } catch (NumberFormatException ex) {
        map.put(f, 1.0f);
      }
    }
    return map;
  }

  /** @return true if the name is usable as a Lucene field name (not empty, no space or control character) */
  public static boolean isValidName(@Nullable String field) {
    return field != null && !field.isEmpty() && field.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
  }

  /** @return the tokens of the text as the analyzer indexes them for that field */
  public static List<String> toTerms(String field, String text, Analyzer analyzer) {
    List<String> terms = new ArrayList<>();
    try (TokenStream stream = analyzer.tokenStream(field, text)) {
      CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
      stream.reset();
      while (stream.incrementToken()) terms.add(term.toString());
      stream.end();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return terms;
  }

  /** @return the printable value of a stored field: its text, number or (UTF-8) bytes */
  public static @Nullable String toString(IndexableField field) {
    if (field.stringValue() != null) return field.stringValue();
    if (field.numericValue() != null) return field.numericValue().toString();
    return field.binaryValue() != null ? field.binaryValue().utf8ToString() : null;
  }
}
