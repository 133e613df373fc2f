// Stand-in for org.obvavik.flint.lucene.facet.StringIntervalFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.jspecify.annotations.Nullable;

/** Intervals over the terms of a string field: the last character of the start moves on by the length each time. */
public final class StringIntervalFacet extends FlexibleIntervalFacet {

  private final String start;

  private final @Nullable String end;

  private final int length;

  private StringIntervalFacet(Builder b) {
    super(b.name, b.includeMin, b.includeLastMax, null);
    this.start = b.start;
    this.end = b.end;
    this.length = b.length;
  }

  @Override
  @Nullable Object bound(int i) {
    if (i == 0) return this.start;
    int n = this.start.length();
    long c = (n == 0 ? 0 : this.start.charAt(n - 1)) + (long) i * this.length;
    return c > Character.MAX_VALUE ? null : this.start.substring(0, Math.max(0, n - 1)) + (char) c;
  }

  @Override
  @Nullable Object endValue() {
    return this.end;
  }

  @Override
  @Nullable Object maxValue(IndexReader reader) throws IOException {
    Terms terms = MultiTerms.getTerms(reader, name());
    BytesRef max = terms == null ? null : terms.getMax();
    return max == null ? null : max.utf8ToString();
  }

  @Override
  Query intervalQuery(Interval interval) {
    return TermRangeQuery.newStringRange(name(), (String) interval.min, (String) interval.max, interval.includeMin, interval.includeMax);
  }

  /** Builds a string interval facet. */
  public static final class Builder {

    private String name = "";

    private boolean includeMin = true;

    private boolean includeLastMax = false;

    private String start = "";

    private @Nullable String end;

    private int length = 1;

    /** @param name the field */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /** @param start the start of the first interval */
    public Builder start(String start) {
      this.start = start;
      return this;
    }

    /** @param end the end of the last interval, null for the highest term in the index */
    public Builder end(@Nullable String end) {
      this.end = end;
      return this;
    }

    /** @param length the number of characters an interval spans */
    public Builder intervalLength(int length) {
      this.length = length;
      return this;
    }

    /** @param include whether the last interval includes the end */
    public Builder includeLastMax(boolean include) {
      this.includeLastMax = include;
      return this;
    }

    /** @param include whether intervals include their min (else their max) */
    public Builder includeMin(boolean include) {
      this.includeMin = include;
      return this;
    }

    /** @return the facet */
    public StringIntervalFacet build() {
      return new StringIntervalFacet(this);
    }
  }
}
