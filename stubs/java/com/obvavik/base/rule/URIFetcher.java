// Stand-in for com.obvavik.base.rule.URIFetcher (the server's framework): gives access to the content of a URI.
package com.obvavik.base.rule;

import java.io.File;

import org.jspecify.annotations.Nullable;

/** Access to the content of a URI as a local file; close it when done. */
public interface URIFetcher extends AutoCloseable {

  /** @return the local file holding the content, null if there is none */
  @Nullable File getFile();

  /** @return the size of the content in bytes, -1 if unknown */
  long getContentLength();

  /** Releases what the fetcher holds. */
  @Override
  void close();
}
