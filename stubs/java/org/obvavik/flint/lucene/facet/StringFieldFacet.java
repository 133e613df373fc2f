// Stand-in for org.obvavik.flint.lucene.facet.StringFieldFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

/** A facet over the terms of a string field. */
public final class StringFieldFacet extends FlexibleFieldFacet {

  private StringFieldFacet(String name) {
    super(name);
  }

  /** @return a facet over the terms of the field */
  public static StringFieldFacet newFacet(String field) {
    return new StringFieldFacet(field);
  }
}
