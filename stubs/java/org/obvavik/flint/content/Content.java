// Stand-in for org.obvavik.flint.content.Content (the maker's library): a piece of content to index.
package org.obvavik.flint.content;

import java.io.File;
import java.io.InputStream;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;

/** A piece of content to index, as returned by a {@link ContentFetcher}. */
public interface Content {

  /** @return the id of the content. */
  String getContentID();

  /** @return the bytes of the content, or null when there is none (use the file). */
  @Nullable InputStream getSource() throws IndexException;

  /** @return the file of the content, or null. */
  @Nullable File getFile() throws IndexException;

  /** @return the media type, which selects the translator and the iXML stylesheet. */
  @Nullable String getMediaType() throws IndexException;

  /** @return true when the content is gone: only its delete rule is applied. */
  boolean isDeleted() throws IndexException;

  /** @return the kind of content. */
  ContentType getContentType();

  /** @return the rule selecting the documents previously indexed for this content. */
  DeleteRule getDeleteRule();
}
