// Stand-in for org.obvavik.xmlwriter.XMLWritable (the maker's XML writer library).
package org.obvavik.xmlwriter;

import java.io.IOException;

/** An object that can write itself as XML. */
public interface XMLWritable {

  /** Writes this object as XML to the given writer. */
  void toXML(XMLWriter xml) throws IOException;
}
