// Stand-in for org.obvavik.flint.lucene.query.TermParameter (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.xmlwriter.XMLWriter;

/** Matches an exact term. */
public final class TermParameter implements SearchParameter {

  private final String field;

  private final String value;

  /**
   * @param field the field
   * @param value the exact term
   */
  public TermParameter(String field, String value) {
    this.field = field;
    this.value = value;
  }

  @Override
  public Query toQuery() {
    return new TermQuery(new Term(this.field, this.value));
  }

  @Override
  public boolean isEmpty() {
    return this.value.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("term");
    xml.attribute("field", this.field);
    xml.attribute("text", this.value);
    xml.closeElement();
  }
}
