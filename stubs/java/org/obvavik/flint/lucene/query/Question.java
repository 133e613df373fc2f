// Stand-in for org.obvavik.flint.lucene.query.Question (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.search.Terms;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A free-text question searched in several fields: each word (or quoted phrase) must be found in one of the fields
 * (or only one word with the OR operator). Parentheses, AND, OR and NOT are honoured; with wildcards, {@code *} and
 * {@code ?} too; other query syntax is searched as text. Words are analysed per field by the analyzer, except in
 * fields the catalog declares untokenized, which are matched as whole terms.
 */
public final class Question {

  /** Query syntax characters searched as text. */
  private static final String ESCAPED = "\\+-!:^[]{}~|&/";

  private final String question;

  private final Map<String, Float> fields;

  private final Analyzer analyzer;

  private final @Nullable Catalog catalog;

  private final boolean or;

  private final boolean wildcards;

  private final @Nullable Query query;

  private Question(String question, Map<String, Float> fields, Analyzer analyzer, @Nullable Catalog catalog, boolean or, boolean wildcards) {
    this.question = question;
    this.fields = fields;
    this.analyzer = analyzer;
    this.catalog = catalog;
    this.or = or;
    this.wildcards = wildcards;
    this.query = parse();
  }

  /** @return the question text */
  public String question() {
    return this.question;
  }

  /** @return the fields searched */
  public Collection<String> fields() {
    return Collections.unmodifiableCollection(this.fields.keySet());
  }

  /** @return true if there is nothing to search (no text, no field, or nothing left after analysis) */
  public boolean isEmpty() {
    return this.query == null;
  }

  /** @return the Lucene query, null if empty */
  public @Nullable Query toQuery() {
    return this.query;
  }

  /** @return the boost of the field, null if not searched */
  public @Nullable Float getBoost(String field) {
    return this.fields.get(field);
  }

  /**
   * Questions close to this one: without the quotes of its phrases, or with one word replaced by a term of the
   * index within one edit (two for words longer than 4 characters) in one of the fields.
   */
  public List<Question> similar(IndexReader reader) throws IOException {
    Set<String> texts = new LinkedHashSet<>();
    if (isEmpty()) return List.of();
    if (this.question.indexOf('"') >= 0) texts.add(this.question.replace("\"", ""));
    String[] words = this.question.trim().split("\\s+");
    for (int i = 0; i < words.length; i++) {
      String word = words[i].replaceAll("[\"()]", "");
      if (word.isEmpty() || word.matches("AND|OR|NOT")) continue;
      String lower = word.toLowerCase(Locale.ROOT);
      for (String field : this.fields.keySet()) {
        List<String> alternatives = new ArrayList<>();
        Terms.fuzzy(reader, alternatives, new Term(field, lower), lower.length() > 4 ? 2 : 1);
        List<String> analysed = Fields.toTerms(field, word, this.analyzer);
        for (String alternative : alternatives) {
          if (analysed.contains(alternative)) continue;
          String[] copy = words.clone();
          copy[i] = words[i].replace(word, alternative);
          texts.add(String.join(" ", copy));
        }
      }
    }
    List<Question> similar = new ArrayList<>();
    for (String text : texts) {
      Question q = new Question(text, this.fields, this.analyzer, this.catalog, this.or, this.wildcards);
      if (!q.isEmpty() && !q.equals(this)) similar.add(q);
    }
    return similar;
  }

  /** Writes {@code <question empty=".."><field boost name/>...<text>..</text></question>}. */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("question", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    for (Map.Entry<String, Float> field : this.fields.entrySet()) {
      xml.openElement("field");
      xml.attribute("boost", field.getValue().toString());
      xml.attribute("name", field.getKey());
      xml.closeElement();
    }
    xml.element("text", this.question);
    xml.closeElement();
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof Question q && q.question.equals(this.question) && q.fields.equals(this.fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.question, this.fields);
  }

  @Override
  public String toString() {
    return this.question;
  }

  private @Nullable Query parse() {
    if (this.question.isBlank() || this.fields.isEmpty()) return null;
    Map<String, Analyzer> keywords = new HashMap<>();
    Map<String, Float> boosts = new HashMap<>();
    for (Map.Entry<String, Float> f : this.fields.entrySet()) {
      String name = f.getKey();
      if (this.catalog != null && !this.catalog.isTokenized(name) && this.catalog.getFieldsByPrefix(name).contains(name)) {
        keywords.put(name, new KeywordAnalyzer());
      }
      if (f.getValue() != 1.0f) boosts.put(name, f.getValue());
    }
    Analyzer a = keywords.isEmpty() ? this.analyzer : new PerFieldAnalyzerWrapper(this.analyzer, keywords);
    MultiFieldQueryParser parser = new MultiFieldQueryParser(this.fields.keySet().toArray(new String[0]), a, boosts);
    parser.setDefaultOperator(this.or ? QueryParser.Operator.OR : QueryParser.Operator.AND);
    parser.setAllowLeadingWildcard(this.wildcards);
    StringBuilder text = new StringBuilder();
    for (char c : this.question.toCharArray()) {
      if (ESCAPED.indexOf(c) >= 0 || (!this.wildcards && (c == '*' || c == '?'))) text.append('\\');
      text.append(c);
    }
    Query q;
    try {
      q = parser.parse(text.toString());
    } catch (ParseException ex) {
      try {
        q = parser.parse(QueryParser.escape(this.question));
      } catch (ParseException ex2) {
        return null;
      }
    }
    return q instanceof BooleanQuery b && b.clauses().isEmpty() ? null : q;
  }

  /** Builds a question; the query is computed by {@link #build()}. */
  public static final class Builder {

    private @Nullable String question;

    private Map<String, Float> fields = new LinkedHashMap<>();

    private @Nullable Analyzer analyzer;

    private @Nullable Catalog catalog;

    private boolean or = false;

    private boolean wildcards = false;

    /** @param question the question text */
    public Builder question(String question) {
      this.question = question;
      return this;
    }

    /** @param fields the fields to search, with a boost of 1 */
    public Builder fields(List<String> fields) {
      this.fields = new LinkedHashMap<>();
      for (String f : fields) this.fields.put(f, 1.0f);
      return this;
    }

    /** @param boostedFields the fields to search with their boosts */
    public Builder fields(Map<String, Float> boostedFields) {
      this.fields = new LinkedHashMap<>(boostedFields);
      return this;
    }

    /**
     * @param analyzer the analyzer of the index
     * @param catalog  the catalog telling which fields are untokenized, may be null
     */
    public Builder analyzerAndCatalog(Analyzer analyzer, @Nullable Catalog catalog) {
      this.analyzer = analyzer;
      this.catalog = catalog;
      return this;
    }

    /** @param or true if any word suffices, false (default) if all words are required */
    public Builder defaultOperatorOR(boolean or) {
      this.or = or;
      return this;
    }

    /** @param support whether {@code *} and {@code ?} are wildcards (default false) */
    public Builder supportWildcards(boolean support) {
      this.wildcards = support;
      return this;
    }

    /** @return the question, or null without a question text or analyzer */
    public @Nullable Question build() {
      if (this.question == null || this.analyzer == null) return null;
      return new Question(this.question, Collections.unmodifiableMap(new LinkedHashMap<>(this.fields)), this.analyzer, this.catalog, this.or, this.wildcards);
    }
  }
}
