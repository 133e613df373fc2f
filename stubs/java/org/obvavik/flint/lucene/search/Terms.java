// Stand-in for org.obvavik.flint.lucene.search.Terms (the maker's indexing library): lookups in the term dictionary.
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.FuzzyTermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

/** Utilities over the terms of an index. */
public final class Terms {

  private Terms() {
  }

  /** @return the texts of the terms of {@code term.field()} starting with {@code term.text()} */
  public static List<String> prefix(IndexReader reader, Term term) throws IOException {
    List<String> values = new ArrayList<>();
    org.apache.lucene.index.Terms terms = MultiTerms.getTerms(reader, term.field());
    if (terms == null) return values;
    TermsEnum e = terms.iterator();
    if (e.seekCeil(term.bytes()) == TermsEnum.SeekStatus.END) return values;
    for (BytesRef t = e.term(); t != null && StringHelper.startsWith(t, term.bytes()); t = e.next()) {
      values.add(t.utf8ToString());
    }
    return values;
  }

  /** Adds to {@code values} the texts of the terms of the field within {@code maxEdits} (1 or 2) of the term. */
  public static void fuzzy(IndexReader reader, List<String> values, Term term, int maxEdits) throws IOException {
    org.apache.lucene.index.Terms terms = MultiTerms.getTerms(reader, term.field());
    if (terms == null) return;
    FuzzyTermsEnum e = new FuzzyTermsEnum(terms, term, maxEdits, 0, true);
    for (BytesRef t = e.next(); t != null; t = e.next()) {
      String value = t.utf8ToString();
      if (!value.equals(term.text()) && !values.contains(value)) values.add(value);
    }
  }

  /** @return the names of all the fields of the index */
  public static List<String> fields(IndexReader reader) {
    List<String> names = new ArrayList<>();
    for (FieldInfo info : FieldInfos.getMergedFieldInfos(reader)) names.add(info.name);
    names.sort(null);
    return names;
  }

  /** @return all the terms of the field, in index order */
  public static List<Term> terms(IndexReader reader, String field) throws IOException {
    List<Term> list = new ArrayList<>();
    org.apache.lucene.index.Terms terms = MultiTerms.getTerms(reader, field);
    if (terms == null) return list;
    TermsEnum e = terms.iterator();
    for (BytesRef t = e.next(); t != null; t = e.next()) list.add(new Term(field, BytesRef.deepCopyOf(t)));
    return list;
  }
}
