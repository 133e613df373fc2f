/*
 * Works out which words to highlight and in which document fields, then writes a single text
 * extract for a document. Words and fields come from the question of an ObvaVikQuery when it has
 * one; otherwise they are the terms collected from the rewritten Lucene query. Fields passed in
 * explicitly take precedence over fields from either source. extract checks fields in order and,
 * within each field, words in order, and prints only the first extract found.
 */
package com.obvavik.search.utils;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.search.queries.ObvaVikQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryVisitor;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.util.Documents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PSHighlighter {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSHighlighter.class);

  /**
   * Finds phrases and words.
   *
   * TODO: Improve to not catch parentheses (need to handle escaped ones)
   */
  private static final Pattern PHRASES_AND_WORDS = Pattern.compile("\\\"[^\\\"]+\\\"|[^()\\s]+");

  /**
   * Matches a parenthesis, quote or whitespace; text containing none of them is taken as one word.
   */
  private static final Pattern NOT_WORD = Pattern.compile("[()\\\"\\s]");

  /**
   * The words to be searched.
   */
  private final Collection<String> words;

  /**
   * The fields to be extracted.
   */
  private final Collection<String> fields;

  public PSHighlighter(IndexSearcher searcher, SearchQuery query, @Nullable Collection<String> extractFields) {
    // Get terms from query
    if (query instanceof ObvaVikQuery psQuery) {
      Question q = psQuery.question();
      if (q != null) {
        // An empty question yields no words, so extract writes nothing.
        this.words = q.isEmpty() ? List.of() : words(q.question());
        this.fields = extractFields != null ? extractFields : q.isEmpty() ? List.of() : q.fields();
        return;
      }
    }
    Set<Term> terms = new HashSet<>();
    try {
      // Rewriting against the index reader first lets the collector see the terms of queries, such
      // as wildcards, that expand into terms.
      query.toQuery().rewrite(searcher.getIndexReader()).visit(QueryVisitor.termCollector(terms));
    } catch (Exception e) {
      // On failure the term set stays empty, leaving no words and, without explicit fields, no
      // fields.
      LOGGER.warn("Computing extract failed, no extracts will be provided", e);
    }
    this.words = new ArrayList<>();
    this.fields = extractFields != null ? extractFields : new ArrayList<>();
    for (Term t : terms) {
      if (!words.contains(t.text())) words.add(t.text());
      // Without explicit fields, each distinct term field becomes an extract field: terms
      // title:cat and body:cat give the words [cat] and both fields.
      if (!this.fields.contains(t.field()) && extractFields == null) this.fields.add(t.field());
    }
  }

  public void extract(Document doc, OutputPrinter out) {
    for (String field : this.fields) {
      IndexableField indexable = doc.getField(field);
      if (indexable == null) continue;
      String value = Fields.toString(indexable);
      for (String word : this.words) {
        String extract = Documents.extract(value, word, 200);
        if (extract != null) {
          out.startObject("extract");
          out.field("name", field);
          out.field("extract", extract, OutputPrinter.FieldOption.XML_COPY);
          out.endObject();
          return; // We only accept the first one for the moment
        }
      }
    }
  }

  protected static Collection<String> words(String text) {
    // Example: cat AND (dog OR "big bird") contains spaces and, if not a phrase, is split into
    // cat, AND, dog, OR and the quoted phrase; parentheses are excluded, AND and OR are dropped
    // and the quotes stripped, giving [cat, dog, big bird].
    if (!NOT_WORD.matcher(text.trim()).find()) return List.of(text.trim());
    else if (Queries.isAPhrase(text)) return List.of(text.substring(1, text.length()-1));
    else {
        List<String> words = new ArrayList<>();
        Matcher m = PHRASES_AND_WORDS.matcher(text);
        while (m.find()) {
          String token = m.group().trim();
          if (Queries.isAPhrase(token)) {
            words.add(token.substring(1, token.length()-1));
          } else if (!"AND".equals(token) && !"OR".equals(token)){
            words.add(token);
          }
        }
        return words;
      }
  }
}
