// Stand-in for org.obvavik.flint.lucene.query.FacetParameter (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.xmlwriter.XMLWriter;

/** A value selected in a facet: matches the documents with that term in the facet's field. */
public final class FacetParameter implements SearchParameter {

  private final Facet facet;

  private final @Nullable String value;

  /**
   * @param facet the facet
   * @param value the selected value
   */
  public FacetParameter(Facet facet, @Nullable String value) {
    this.facet = facet;
    this.value = value;
  }

  @Override
  public boolean isEmpty() {
    return this.value == null || this.value.isEmpty();
  }

  @Override
  public @Nullable Query toQuery() {
    return isEmpty() ? null : new TermQuery(new Term(this.facet.name(), this.value));
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("facet");
    xml.attribute("field", this.facet.name());
    xml.attribute("value", this.value);
    xml.closeElement();
  }
}
