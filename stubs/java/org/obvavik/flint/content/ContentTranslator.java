// Stand-in for org.obvavik.flint.content.ContentTranslator (the maker's library): content to XML.
package org.obvavik.flint.content;

import java.io.Reader;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;

/** Turns content into XML, the input of the iXML stylesheet. */
public interface ContentTranslator {

  /** @return the XML view of the content, or null when there is none. */
  @Nullable Reader translate(Content content) throws IndexException;
}
