// Stand-in for com.obvavik.base.serial.XMLOutputPrinter (the printer's XML form).
package com.obvavik.base.serial;

import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;

/**
 * Prints as XML, with no declaration and no wrapper: an object or a collection is an element
 * (a {@code JSON_ONLY} collection has none), a field an attribute of the current element, or
 * {@code <name>value</name>} when the element already has content or there is none.
 * Numbers are decimal, booleans "true"/"false".
 */
public class XMLOutputPrinter extends OutputPrinter {

  private final Writer out;

  /** Open elements, innermost first; "" for a collection without element. */
  private final Deque<String> elements = new ArrayDeque<>();

  /** Whether the last start tag is still open (attributes can follow). */
  private boolean open;

  /** An in-memory printer; {@link #toString()} returns the XML written. */
  public XMLOutputPrinter() {
    this(new StringWriter());
  }

  XMLOutputPrinter(Writer out) {
    this.out = out;
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    start(name);
  }

  @Override
  public void endObject() {
    end();
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    if (option == CollectionOption.JSON_ONLY) this.elements.push("");
    else start(name);
  }

  @Override
  public void endCollection() {
    end();
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    if (value == null) return;
    if (option == FieldOption.DEFAULT && this.open) {
      write(" " + name + "=\"" + XMLUtils.escapeAttValue(value) + "\"");
      return;
    }
    closeTag();
    if (option == FieldOption.XML_TEXT) write(XMLUtils.escapeText(value));
    else if (option == FieldOption.XML_COPY) write(value);
    else write("<" + name + ">" + XMLUtils.escapeText(value) + "</" + name + ">");
  }

  /** @return the XML written so far */
  @Override
  public String toString() {
    return this.out.toString();
  }

  private void start(String name) {
    closeTag();
    write("<" + name);
    this.elements.push(name);
    this.open = true;
  }

  private void end() {
    String name = this.elements.pop();
    if (name.isEmpty()) return;
    if (this.open) write("/>");
    else write("</" + name + ">");
    this.open = false;
  }

  private void closeTag() {
    if (this.open) write(">");
    this.open = false;
  }

  private void write(String s) {
    try {
      this.out.write(s);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
