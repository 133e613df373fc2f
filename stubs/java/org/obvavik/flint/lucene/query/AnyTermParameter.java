// Stand-in for org.obvavik.flint.lucene.query.AnyTermParameter (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.xmlwriter.XMLWriter;

/** Matches any of the terms. */
public final class AnyTermParameter implements SearchParameter {

  private final List<Term> terms;

  /** @param terms the terms, any of which matches */
  public AnyTermParameter(List<Term> terms) {
    this.terms = List.copyOf(terms);
  }

  /** @return a parameter without terms */
  public static AnyTermParameter empty() {
    return new AnyTermParameter(List.of());
  }

  @Override
  public boolean isEmpty() {
    return this.terms.isEmpty();
  }

  @Override
  public Query toQuery() {
    BooleanQuery.Builder q = new BooleanQuery.Builder();
    for (Term t : this.terms) q.add(new TermQuery(t), Occur.SHOULD);
    return q.build();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("any-term", !this.terms.isEmpty());
    for (Term t : this.terms) {
      xml.openElement("term");
      xml.attribute("field", t.field());
      xml.attribute("text", t.text());
      xml.closeElement();
    }
    xml.closeElement();
  }
}
