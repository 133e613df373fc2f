// Stand-in for org.obvavik.flint.content.ContentFetcher (the maker's library): finds the content of a job.
package org.obvavik.flint.content;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.IndexJob;

/** Finds the content an index job refers to. */
public interface ContentFetcher {

  /** @return the content of the job, or null when it cannot be found. */
  @Nullable Content getContent(IndexJob job);
}
