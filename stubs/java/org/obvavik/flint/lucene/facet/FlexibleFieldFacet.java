// Stand-in for org.obvavik.flint.lucene.facet.FlexibleFieldFacet (the maker's indexing library).
package org.obvavik.flint.lucene.facet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.flint.lucene.util.Bucket;

/**
 * Counts, for each indexed term of a field, the documents matching a query; keeps the terms with the highest counts.
 * Computed with the base query and the filters ("flexible"), the filters on the facet's own field are left out.
 */
public abstract class FlexibleFieldFacet implements Facet {

  private final String name;

  private @Nullable Bucket<String> values;

  private boolean flexible = false;

  private int totalTerms = -1;

  /** @param name the field */
  protected FlexibleFieldFacet(String name) {
    this.name = name;
  }

  @Override
  public String name() {
    return this.name;
  }

  /** @return the kind of facet: "field" */
  public String getType() {
    return "field";
  }

  /** @return whether the last computation left out the filters on this field */
  public boolean isFlexible() {
    return this.flexible;
  }

  /** @return the terms with their counts, null before computing */
  public @Nullable Bucket<String> getValues() {
    return this.values;
  }

  /** @return true if some term was counted */
  public boolean hasResults() {
    return this.values != null && !this.values.isEmpty();
  }

  /** @return the number of terms found in the matching documents, -1 before computing */
  public int getTotalTerms() {
    return this.totalTerms;
  }

  /** Counts the terms in the documents matching the query and keeps the {@code size} most frequent. */
  public void compute(IndexSearcher searcher, @Nullable Query base, int size) throws IOException {
    compute(searcher, flexibleBase(base, null, this.name), size, false);
  }

  /** Same, over the base query restricted by the filters that are not on this field. */
  public void compute(IndexSearcher searcher, @Nullable Query base, @Nullable List<Filter> filters, int size) throws IOException {
    compute(searcher, flexibleBase(base, filters, this.name), size, true);
  }

  private void compute(IndexSearcher searcher, Query query, int size, boolean flexible) throws IOException {
    Map<String, Integer> counts = new HashMap<>();
    List<LeafReaderContext> leaves = searcher.getIndexReader().leaves();
    FixedBitSet[] matches = new FixedBitSet[leaves.size()];
    searcher.search(query, new SimpleCollector() {
      private FixedBitSet bits;

      @Override
      protected void doSetNextReader(LeafReaderContext context) {
        this.bits = matches[context.ord] = new FixedBitSet(context.reader().maxDoc());
      }

      @Override
      public void collect(int doc) {
        this.bits.set(doc);
      }

      @Override
      public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE_NO_SCORES;
      }
    });
    for (LeafReaderContext leaf : leaves) {
      Terms terms = leaf.reader().terms(this.name);
      FixedBitSet bits = matches[leaf.ord];
      if (terms == null || bits == null) continue;
      TermsEnum e = terms.iterator();
      PostingsEnum postings = null;
      for (BytesRef t = e.next(); t != null; t = e.next()) {
        postings = e.postings(postings, PostingsEnum.NONE);
        int n = 0;
        for (int d = postings.nextDoc(); d != DocIdSetIterator.NO_MORE_DOCS; d = postings.nextDoc()) {
          if (bits.get(d)) n++;
        }
        if (n > 0) counts.merge(t.utf8ToString(), n, Integer::sum);
      }
    }
    List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
    sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
    Bucket<String> bucket = new Bucket<>(size);
    for (Map.Entry<String, Integer> e : sorted) bucket.add(e.getKey(), e.getValue());
    this.values = bucket;
    this.totalTerms = counts.size();
    this.flexible = flexible;
  }

  /** The base query (all documents if null) restricted by the filters not on the given field. */
  static Query flexibleBase(@Nullable Query base, @Nullable List<Filter> filters, String field) {
    Query q = base;
    if (filters != null) {
      for (Filter f : filters) {
        if (!f.name().equals(field)) q = f.filterQuery(q);
      }
    }
    return q == null ? new MatchAllDocsQuery() : q;
  }

  /** @return the number of documents matching both queries */
  static int count(IndexSearcher searcher, Query base, Query restriction) throws IOException {
    return searcher.count(new BooleanQuery.Builder().add(base, Occur.FILTER).add(restriction, Occur.FILTER).build());
  }
}
