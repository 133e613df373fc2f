// Stand-in for org.obvavik.flint.lucene.search.Facet (the maker's indexing library).
package org.obvavik.flint.lucene.search;

/** A facet over the values of one field. */
public interface Facet {

  /** @return the field name */
  String name();
}
