// Stand-in for org.obvavik.xmlwriter.XMLWriterImpl (the maker's XML writer library): XML straight to a Writer.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import org.jspecify.annotations.Nullable;

/** Writes XML straight to a {@link Writer}, without indentation. */
public class XMLWriterImpl implements XMLWriter {

  private final Writer out;
  private final Deque<String> open = new ArrayDeque<>();
  /** True while the start tag of the innermost element is not yet closed with '>'. */
  private boolean tagOpen = false;

  /** Creates a writer over the given output. */
  public XMLWriterImpl(Writer w) {
    this.out = w;
  }

  private void endTag() throws IOException {
    if (this.tagOpen) {
      this.out.write('>');
      this.tagOpen = false;
    }
  }

  @Override
  public void openElement(String name) throws IOException {
    endTag();
    this.out.write('<');
    this.out.write(name);
    this.open.push(name);
    this.tagOpen = true;
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement(name);
  }

  @Override
  public void attribute(String name, @Nullable String value) throws IOException {
    if (!this.tagOpen) throw new IllegalStateException("Attribute '" + name + "' must follow an open element");
    if (value == null) return;
    this.out.write(' ');
    this.out.write(name);
    this.out.write("=\"");
    this.out.write(escape(value, true));
    this.out.write('"');
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(name, Integer.toString(value));
  }

  @Override
  public void closeElement() throws IOException {
    String name = this.open.pop();
    if (this.tagOpen) {
      this.out.write("/>");
      this.tagOpen = false;
    } else {
      this.out.write("</");
      this.out.write(name);
      this.out.write('>');
    }
  }

  @Override
  public void element(String name, @Nullable String text) throws IOException {
    openElement(name);
    writeText(text);
    closeElement();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name);
    closeElement();
  }

  @Override
  public void writeText(@Nullable String text) throws IOException {
    endTag();
    if (text != null) this.out.write(escape(text, false));
  }

  @Override
  public void writeXML(@Nullable String xml) throws IOException {
    endTag();
    if (xml != null) this.out.write(xml);
  }

  @Override
  public void flush() throws IOException {
    endTag();
    this.out.flush();
  }

  /** Escapes text (&amp;, &lt;, &gt;) or an attribute value (also the double quote). */
  static String escape(String s, boolean attribute) {
    StringBuilder b = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append(attribute ? "&quot;" : "\""); break;
        default:
          if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') break; // not allowed in XML 1.0
          b.append(c);
      }
    }
    return b.toString();
  }
}
