// Stand-in for org.obvavik.xmlwriter.XMLWriter (the maker's XML writer library): streaming XML output.
package org.obvavik.xmlwriter;

import java.io.IOException;
import org.jspecify.annotations.Nullable;

/** Writes XML as a stream of elements, attributes and text; text and attribute values are escaped. */
public interface XMLWriter {

  /** Opens an element. */
  void openElement(String name) throws IOException;

  /** Opens an element; the flag only affects indentation. */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Adds an attribute to the element just opened; a null value writes nothing. */
  void attribute(String name, @Nullable String value) throws IOException;

  /** Adds a numeric attribute to the element just opened. */
  void attribute(String name, int value) throws IOException;

  /** Closes the innermost open element. */
  void closeElement() throws IOException;

  /** Writes an element holding the given (escaped) text. */
  void element(String name, @Nullable String text) throws IOException;

  /** Writes an empty element. */
  void emptyElement(String name) throws IOException;

  /** Writes escaped text. */
  void writeText(@Nullable String text) throws IOException;

  /** Writes raw XML, unescaped. */
  void writeXML(@Nullable String xml) throws IOException;

  /** Flushes the underlying output. */
  void flush() throws IOException;
}
