// Stand-in for org.obvavik.flint.indexing.FlintDocument (the maker's library): a document built from iXML.
package org.obvavik.flint.indexing;

import java.util.ArrayList;
import java.util.List;

/** A document to index: a list of fields, in order. */
public final class FlintDocument {

  private final List<FlintField> fields = new ArrayList<>();

  /** Adds a field. */
  public void add(FlintField field) {
    this.fields.add(field);
  }

  /** Removes all the fields with that name. */
  public void removeFields(String name) {
    this.fields.removeIf(f -> name.equals(f.name()));
  }

  /** @return the fields of this document (live list). */
  public List<FlintField> fields() {
    return this.fields;
  }
}
