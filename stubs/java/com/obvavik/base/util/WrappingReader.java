// Stand-in for com.obvavik.base.util.WrappingReader (the server's framework): a reader that wraps content between two strings.
package com.obvavik.base.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A reader returning a prefix, then the wrapped content, then a suffix.
 *
 * <p>The wrapped content is read when the reader is created.
 */
public final class WrappingReader extends Reader {

  /** A leading BOM, XML declaration, comments and doctype declaration. */
  private static final Pattern PROLOG = Pattern.compile(
      "\\A\\uFEFF?\\s*(<\\?xml[^>]*\\?>)?(\\s*<!--.*?-->)*\\s*(<!DOCTYPE[^\\[>]*(\\[.*?\\])?\\s*>)?", Pattern.DOTALL);

  private final StringReader out;

  /**
   * Wraps the content, removing its XML prolog (XML declaration and doctype).
   *
   * @param reader the content, null for none
   * @param before the text returned before the content
   * @param after  the text returned after the content
   * @throws IOException if the content cannot be read
   */
  public WrappingReader(@Nullable Reader reader, String before, String after) throws IOException {
    this(reader, before, after, true);
  }

  /**
   * Wraps the content.
   *
   * @param reader      the content, null for none
   * @param before      the text returned before the content
   * @param after       the text returned after the content
   * @param stripProlog whether to remove the content's XML prolog (XML declaration and doctype)
   * @throws IOException if the content cannot be read
   */
  public WrappingReader(@Nullable Reader reader, String before, String after, boolean stripProlog) throws IOException {
    String content = "";
    if (reader != null) {
      StringWriter w = new StringWriter();
      try (Reader r = reader) {
        r.transferTo(w);
      }
      content = w.toString();
      if (stripProlog) content = PROLOG.matcher(content).replaceFirst("");
    }
    this.out = new StringReader(before + content + after);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    return this.out.read(cbuf, off, len);
  }

  @Override
  public void close() {
    this.out.close();
  }
}
