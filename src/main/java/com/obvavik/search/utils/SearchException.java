/*
 * Checked exception that carries the numeric facet string it was created with.
 */
package com.obvavik.search.utils;

public class SearchException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String illegalNumericFacet;

  public SearchException(String numericFacet) {
    this.illegalNumericFacet = numericFacet;
  }

  public String getIllegalNumericFacet() {
    return this.illegalNumericFacet;
  }
}
