// Stand-in for org.obvavik.flint.lucene.search.Filter (the maker's indexing library).
package org.obvavik.flint.lucene.search;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/** A filter on the values of one field. */
public interface Filter {

  /** @return the field the filter applies to */
  String name();

  /** @return the base query restricted by this filter, or the filter alone if base is null */
  @Nullable Query filterQuery(@Nullable Query base);

  /** Writes the filter as XML. */
  void toXML(XMLWriter xml) throws IOException;
}
