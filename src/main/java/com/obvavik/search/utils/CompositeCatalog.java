/*
 * Answers field questions for a main catalog together with the catalog registered as "urls". For
 * numeric type, doc values type, resolution and date format, the urls catalog answers first and
 * the main catalog is asked only when that answer is null. A field counts as tokenized when either
 * catalog says so, and prefix lookups merge the field names of both.
 */
package com.obvavik.search.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;

public class CompositeCatalog extends Catalog {

  private final Catalog mainCatalog;
  /**
   * Looked up by name once, in the constructor; when null, every lookup falls through to the main
   * catalog alone.
   */
  private final @Nullable Catalog urlsCatalog;

  public CompositeCatalog(Catalog main) {
    // The name is derived from the main catalog, so a main catalog named docs yields "composite
    // catalog for docs".
    super("composite catalog for " + main.name());
    this.mainCatalog = main;
    this.urlsCatalog = Catalogs.getCatalog("urls");
  }

  @Override
  public FlintField.@Nullable NumericType getNumericType(String field) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;

    // A non-null urls answer wins even when the main catalog describes the same field differently.
    FlintField.NumericType num = this.urlsCatalog == null ? null : this.urlsCatalog.getNumericType(field);
    return num == null ? this.mainCatalog.getNumericType(field) : num;
  }

  @Override
  public boolean isTokenized(String field) {
    return (this.urlsCatalog != null && this.urlsCatalog.isTokenized(field))
        || (this.mainCatalog != null && this.mainCatalog.isTokenized(field));
  }

  @Override
  public FlintField.@Nullable DocValuesType getDocValuesType(String field) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;

    FlintField.DocValuesType vt = this.urlsCatalog == null ? null : this.urlsCatalog.getDocValuesType(field);
    return vt == null ? this.mainCatalog.getDocValuesType(field) : vt;
  }

  @Override
  public Collection<String> getFieldsByPrefix(String prefix) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return Collections.emptyList();

    Collection<String> fields = this.urlsCatalog == null ? null : this.urlsCatalog.getFieldsByPrefix(prefix);
    Collection<String> mainFields = this.mainCatalog.getFieldsByPrefix(prefix);
    if (fields != null) {
      if (mainFields != null) {
        // Main names are appended only when absent, keeping urls names first: urls [a, b] and main
        // [b, c] give [a, b, c].
        for (String field : mainFields) {
          if (!fields.contains(field)) {
            fields.add(field);
          }
        }
      }
      return fields;
    } else {
      // With no urls result, a null main result becomes an empty list rather than null.
      return mainFields == null ? Collections.emptyList() : mainFields;
    }
  }

  @Override
  public FlintField.@Nullable Resolution getResolution(String field) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;

    FlintField.Resolution resolution = this.urlsCatalog == null ? null : this.urlsCatalog.getResolution(field);
    return resolution == null ? this.mainCatalog.getResolution(field) : resolution;
  }

  @Override
  public @Nullable SimpleDateFormat getDateFormat(String field) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;

    SimpleDateFormat format = this.urlsCatalog == null ? null : this.urlsCatalog.getDateFormat(field);
    return format == null ? this.mainCatalog.getDateFormat(field) : format;
  }

}
