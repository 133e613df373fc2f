// Stand-in for com.obvavik.base.rule.InternalURIFetcher (the server's framework): the stored file of an internal document.
package com.obvavik.base.rule;

import com.obvavik.db.model.URI;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * Fetches the stored file of a document hosted on the server.
 *
 * <p>The data keep only the current file of a document, so a release ID gives that file too.
 */
public final class InternalURIFetcher implements URIFetcher {

  private final @Nullable File file;

  /**
   * @param uri       the document
   * @param releaseId the version, null for the current one
   */
  public InternalURIFetcher(URI uri, @Nullable Long releaseId) {
    File f = uri.getFile();
    this.file = f != null && f.isFile() ? f : null;
  }

  @Override
  public @Nullable File getFile() {
    return this.file;
  }

  @Override
  public long getContentLength() {
    return this.file == null ? -1 : this.file.length();
  }

  @Override
  public void close() {
    // the stored file is not a copy: nothing to release
  }
}
