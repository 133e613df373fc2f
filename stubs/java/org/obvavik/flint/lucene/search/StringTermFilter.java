// Stand-in for org.obvavik.flint.lucene.search.StringTermFilter (the maker's indexing library).
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/** Filters on exact terms of a field: MUST terms are all required, MUST_NOT excluded, one SHOULD term required. */
public final class StringTermFilter implements Filter {

  private final String name;

  private final Map<String, Occur> terms;

  private StringTermFilter(String name, Map<String, Occur> terms) {
    this.name = name;
    this.terms = Collections.unmodifiableMap(new LinkedHashMap<>(terms));
  }

  @Override
  public String name() {
    return this.name;
  }

  /** @return each term with its occurrence */
  public Map<String, Occur> terms() {
    return this.terms;
  }

  @Override
  public @Nullable Query filterQuery(@Nullable Query base) {
    List<BooleanClause> clauses = new ArrayList<>();
    this.terms.forEach((t, o) -> clauses.add(new BooleanClause(new TermQuery(new Term(this.name, t)), o)));
    return apply(base, clauses);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    toXML(xml, this.name, "string", this.terms);
  }

  /** Restricts the base query (which alone keeps scoring) by the clauses; base when there are none. */
  static @Nullable Query apply(@Nullable Query base, List<BooleanClause> clauses) {
    if (clauses.isEmpty()) return base;
    BooleanQuery.Builder q = new BooleanQuery.Builder();
    BooleanQuery.Builder any = new BooleanQuery.Builder();
    boolean positive = base != null;
    boolean hasAny = false;
    if (base != null) q.add(base, Occur.MUST);
    for (BooleanClause c : clauses) {
      if (c.getOccur() == Occur.SHOULD) {
        any.add(c.getQuery(), Occur.SHOULD);
        hasAny = true;
      } else if (c.getOccur() == Occur.MUST_NOT) {
        q.add(c.getQuery(), Occur.MUST_NOT);
      } else {
        q.add(c.getQuery(), Occur.FILTER);
        positive = true;
      }
    }
    if (hasAny) q.add(any.build(), Occur.FILTER);
    if (!positive && !hasAny) q.add(new MatchAllDocsQuery(), Occur.MUST);
    return q.build();
  }

  /** Writes a filter as {@code <filter field type><term text occur/>...</filter>}. */
  static void toXML(XMLWriter xml, String name, String type, Map<?, Occur> terms) throws IOException {
    xml.openElement("filter", true);
    xml.attribute("field", name);
    xml.attribute("type", type);
    for (Map.Entry<?, Occur> t : terms.entrySet()) {
      xml.openElement("term");
      xml.attribute("text", String.valueOf(t.getKey()));
      xml.attribute("occur", t.getValue().name().toLowerCase(Locale.ROOT));
      xml.closeElement();
    }
    xml.closeElement();
  }

  /** Builds a string term filter. */
  public static final class Builder {

    private String name = "";

    private final Map<String, Occur> terms = new LinkedHashMap<>();

    /** @param field the field to filter on */
    public Builder name(String field) {
      this.name = field;
      return this;
    }

    /** Adds a term with its occurrence. */
    public Builder addTerm(String term, Occur occur) {
      this.terms.put(term, occur);
      return this;
    }

    /** @return the filter */
    public StringTermFilter build() {
      return new StringTermFilter(this.name, this.terms);
    }
  }
}
