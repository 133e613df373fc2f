// Stand-in for org.obvavik.flint.lucene.query.SearchParameter (the maker's indexing library).
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/** A part of a search that turns into a Lucene query. */
public interface SearchParameter {

  /** @return the Lucene query, may be null when empty */
  @Nullable Query toQuery();

  /** @return true if this parameter does not restrict anything */
  boolean isEmpty();

  /** Writes this parameter as XML. */
  void toXML(XMLWriter xml) throws IOException;
}
