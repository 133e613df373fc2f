// Stand-in for org.obvavik.flint.lucene.search.NumericTermFilter (the maker's indexing library).
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.Query;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.FlintField.NumericType;
import org.obvavik.flint.lucene.query.NumericRange;
import org.obvavik.xmlwriter.XMLWriter;

/** Filters on exact numeric values of a field (indexed as points), combined as in {@link StringTermFilter}. */
public final class NumericTermFilter implements Filter {

  private final String name;

  private final @Nullable NumericType type;

  private final Map<Number, Occur> terms;

  private NumericTermFilter(String name, @Nullable NumericType type, Map<Number, Occur> terms) {
    this.name = name;
    this.type = type;
    this.terms = Collections.unmodifiableMap(new LinkedHashMap<>(terms));
  }

  @Override
  public String name() {
    return this.name;
  }

  /** @return each value with its occurrence */
  public Map<Number, Occur> terms() {
    return this.terms;
  }

  @Override
  public @Nullable Query filterQuery(@Nullable Query base) {
    List<BooleanClause> clauses = new ArrayList<>();
    this.terms.forEach((n, o) -> clauses.add(new BooleanClause(NumericRange.newRange(this.name, typeOf(n), n, n, true, true).toQuery(), o)));
    return StringTermFilter.apply(base, clauses);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    StringTermFilter.toXML(xml, this.name, "numeric", this.terms);
  }

  /** The type given to the builder, else the one of the value's class. */
  private NumericType typeOf(Number n) {
    if (this.type != null) return this.type;
    if (n instanceof Integer) return NumericType.INT;
    if (n instanceof Float) return NumericType.FLOAT;
    if (n instanceof Double) return NumericType.DOUBLE;
    return NumericType.LONG;
  }

  /** Builds a numeric term filter; without a numeric type, the type follows each value's class. */
  public static final class Builder {

    private String name = "";

    private @Nullable NumericType type;

    private final Map<Number, Occur> terms = new LinkedHashMap<>();

    /** @param type the numeric type of the field */
    public Builder numeric(NumericType type) {
      this.type = type;
      return this;
    }

    /** @param field the field to filter on */
    public Builder name(String field) {
      this.name = field;
      return this;
    }

    /** Adds a value with its occurrence (null values are ignored). */
    public Builder addNumber(@Nullable Number value, Occur occur) {
      if (value != null) this.terms.put(value, occur);
      return this;
    }

    /** @return the filter */
    public NumericTermFilter build() {
      return new NumericTermFilter(this.name, this.type, this.terms);
    }
  }
}
