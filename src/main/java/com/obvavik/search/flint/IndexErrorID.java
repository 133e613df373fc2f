package com.obvavik.search.flint;

import com.obvavik.base.generator.ErrorID;

/***
 * Gathers errors that can occur when trying to read or manage an index.
 */
public enum IndexErrorID implements ErrorID {
  /**
   * Exception thrown when the group passed is not valid.
   */
  INVALID_GROUP(5377, "Invalid group"),

  /**
   * Exception thrown when no index to search.
   */
  MISSING_INDEX(5378, "No index to search."),

  /**
   * Exception thrown when predicate is invalid.
   */
  INVALID_PREDICATE(5379, "Invalid predicate."),

  /**
   * Exception thrown when sort field is invalid.
   */
  INVALID_SORT_FIELD(5380, "Invalid sort field."),

  /**
   * Exception thrown when facet size is too big.
   */
  FACET_SIZE_TOO_BIG(5381, "Facet size is too big."),

  /**
   * Exception thrown when search field is invalid.
   */
  INVALID_SEARCH_FIELD(5382, "Invalid search field."),

  /**
   * Exception thrown when computing numeric facets.
   */
  ILLEGAL_NUMERIC_FACET(25862, "Cannot compute numeric facet."),

  /**
   * Exception thrown when index that is too old is being queried/opened.
   */
  INDEX_TOO_OLD(25857, "Index version is too old, please update."),

  /**
   * Exception thrown when catalog hasn't been built for group yet
   */
  MISSING_CATALOG(25858, "Missing catalog, please re-index group.");

  /**
   * Numeric code reported through id(). The codes are not contiguous, so a new constant needs an
   * explicit code.
   */
  private final int id;

  private final String message;

  private IndexErrorID(int id, String message) {
    // A negative code fails while the enum class initialises, which makes every constant unusable,
    // not just the bad one.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }
}
