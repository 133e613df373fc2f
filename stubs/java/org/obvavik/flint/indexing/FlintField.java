// Stand-in for org.obvavik.flint.indexing.FlintField (the maker's library): a field definition and its value.
package org.obvavik.flint.indexing;

import org.jspecify.annotations.Nullable;

/**
 * A field to index: its definition (tokenize, store, numeric type, doc values, date format and resolution)
 * and its value. Setters return this.
 */
public final class FlintField {

  /** Numeric types, indexed as points. */
  public enum NumericType { INT, LONG, FLOAT, DOUBLE }

  /** Doc values, used to sort and facet. */
  public enum DocValuesType { NONE, SORTED, SORTED_NUMERIC, SORTED_SET }

  /** Resolution of date fields (mirrors Lucene's DateTools.Resolution). */
  public enum Resolution { YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, MILLISECOND }

  private final String catalog;
  private String name = "";
  private @Nullable String value;
  private boolean tokenize = true;
  private boolean store = true;
  private @Nullable NumericType numeric;
  private @Nullable DocValuesType docValues;
  private @Nullable String dateFormat;
  private @Nullable Resolution resolution;

  /** Creates a field belonging to the given catalog. */
  public FlintField(String catalog) {
    this.catalog = catalog;
  }

  /** @return the catalog this field belongs to. */
  public String catalog() {
    return this.catalog;
  }

  /** Sets the name. */
  public FlintField name(String name) {
    this.name = name;
    return this;
  }

  /** @return the name. */
  public String name() {
    return this.name;
  }

  /** Sets the value (numbers and dates as text). */
  public FlintField value(@Nullable String value) {
    this.value = value;
    return this;
  }

  /** @return the value. */
  public @Nullable String value() {
    return this.value;
  }

  /** Sets whether the value is analysed (default true). */
  public FlintField tokenize(boolean tokenize) {
    this.tokenize = tokenize;
    return this;
  }

  /** @return whether the value is analysed. */
  public boolean tokenize() {
    return this.tokenize;
  }

  /** Sets whether the value is stored (default true). */
  public FlintField store(boolean store) {
    this.store = store;
    return this;
  }

  /** @return whether the value is stored. */
  public boolean store() {
    return this.store;
  }

  /** Makes this a numeric field. */
  public FlintField numeric(@Nullable NumericType type) {
    this.numeric = type;
    return this;
  }

  /** @return the numeric type, null if not numeric. */
  public @Nullable NumericType numeric() {
    return this.numeric;
  }

  /** Sets the doc values type. */
  public FlintField docValues(@Nullable DocValuesType type) {
    this.docValues = type;
    return this;
  }

  /** @return the doc values type, null if none. */
  public @Nullable DocValuesType docValues() {
    return this.docValues;
  }

  /** Makes this a date field whose value is parsed with the given pattern. */
  public FlintField dateFormat(@Nullable String pattern) {
    this.dateFormat = pattern;
    return this;
  }

  /** @return the date pattern, null if not a date. */
  public @Nullable String dateFormat() {
    return this.dateFormat;
  }

  /** Sets the resolution of a date field. */
  public FlintField resolution(@Nullable Resolution resolution) {
    this.resolution = resolution;
    return this;
  }

  /** @return the resolution of a date field. */
  public @Nullable Resolution resolution() {
    return this.resolution;
  }

  /** @return a copy of this field without doc values. */
  public FlintField cloneNoDocValues() {
    FlintField f = new FlintField(this.catalog);
    f.name = this.name;
    f.value = this.value;
    f.tokenize = this.tokenize;
    f.store = this.store;
    f.numeric = this.numeric;
    f.dateFormat = this.dateFormat;
    f.resolution = this.resolution;
    return f;
  }

  @Override
  public String toString() {
    return this.name + "=" + this.value;
  }
}
