// Stand-in for org.obvavik.xmlwriter.XMLStringWriter (the maker's XML writer library): XML into a string.
package org.obvavik.xmlwriter;

import java.io.StringWriter;

/** Writes XML into a string, returned by {@link #toString()}. */
public final class XMLStringWriter extends XMLWriterImpl {

  private final StringWriter buffer;

  /** Creates a writer into a string. */
  public XMLStringWriter(XML.NamespaceAware aware) {
    this(new StringWriter());
  }

  private XMLStringWriter(StringWriter w) {
    super(w);
    this.buffer = w;
  }

  /** @return the XML written so far. */
  @Override
  public String toString() {
    return this.buffer.toString();
  }
}
