// Stand-in for org.obvavik.flint.catalog.Catalog (the maker's library): definitions of the fields met while indexing.
package org.obvavik.flint.catalog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.xmlwriter.XMLWriter;

/** The definitions (without values) of the fields indexed under a catalog name. */
public class Catalog {

  private final String name;

  /** Field definitions by name, sorted; guarded by this. */
  private final Map<String, FlintField> fields = new TreeMap<>();

  /** Creates an empty catalog. */
  public Catalog(String name) {
    this.name = name;
  }

  /** @return the name of the catalog. */
  public String name() {
    return this.name;
  }

  /** Records the definition of an indexed field; attributes set before and unset now are kept. */
  public synchronized void addFieldType(FlintField field) {
    FlintField old = this.fields.get(field.name());
    FlintField def = field.cloneNoDocValues().value(null).docValues(field.docValues());
    if (old != null) {
      if (def.docValues() == null || def.docValues() == FlintField.DocValuesType.NONE) def.docValues(old.docValues());
      if (def.numeric() == null) def.numeric(old.numeric());
      if (def.dateFormat() == null) def.dateFormat(old.dateFormat());
      if (def.resolution() == null) def.resolution(old.resolution());
    }
    this.fields.put(field.name(), def);
  }

  /** @return the numeric type of the field, null if not numeric or unknown. */
  public FlintField.@Nullable NumericType getNumericType(String field) {
    FlintField def = get(field);
    return def == null ? null : def.numeric();
  }

  /** @return whether the field is tokenized (false if unknown). */
  public boolean isTokenized(String field) {
    FlintField def = get(field);
    return def != null && def.tokenize();
  }

  /** @return the doc values type of the field, null if unknown. */
  public FlintField.@Nullable DocValuesType getDocValuesType(String field) {
    FlintField def = get(field);
    return def == null ? null : def.docValues();
  }

  /** @return a new mutable list of the known field names starting with the prefix. */
  public synchronized Collection<String> getFieldsByPrefix(String prefix) {
    List<String> names = new ArrayList<>();
    for (String n : this.fields.keySet()) {
      if (n.startsWith(prefix)) names.add(n);
    }
    return names;
  }

  /** @return the resolution of a date field, null if not a date. */
  public FlintField.@Nullable Resolution getResolution(String field) {
    FlintField def = get(field);
    return def == null || def.dateFormat() == null ? null : def.resolution();
  }

  /** @return a new (UTC) format for a date field, null if not a date. */
  public @Nullable SimpleDateFormat getDateFormat(String field) {
    FlintField def = get(field);
    if (def == null || def.dateFormat() == null) return null;
    SimpleDateFormat format = new SimpleDateFormat(def.dateFormat());
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /** Forgets every field definition. */
  public synchronized void clear() {
    this.fields.clear();
  }

  /** Writes {@code <catalog name=""><field name="" tokenized="" stored="" .../>...</catalog>}. */
  public void toXML(XMLWriter xml) throws IOException {
    List<FlintField> defs;
    synchronized (this) {
      defs = new ArrayList<>(this.fields.values());
    }
    xml.openElement("catalog", true);
    xml.attribute("name", this.name);
    for (FlintField def : defs) {
      xml.openElement("field");
      xml.attribute("name", def.name());
      xml.attribute("tokenized", String.valueOf(def.tokenize()));
      xml.attribute("stored", String.valueOf(def.store()));
      attribute(xml, "numeric-type", LuceneUtils.toName(def.numeric()));
      attribute(xml, "doc-values", LuceneUtils.toName(def.docValues()));
      attribute(xml, "date-format", def.dateFormat());
      attribute(xml, "date-resolution", LuceneUtils.toName(def.resolution()));
      xml.closeElement();
    }
    xml.closeElement();
  }

  private synchronized @Nullable FlintField get(String field) {
    return this.fields.get(field);
  }

  private static void attribute(XMLWriter xml, String name, @Nullable String value) throws IOException {
    if (value != null) xml.attribute(name, value);
  }
}
