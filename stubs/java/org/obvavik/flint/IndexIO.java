// Stand-in for org.obvavik.flint.IndexIO (the maker's library): I/O state of an index.
package org.obvavik.flint;

/** I/O state of an index. */
public interface IndexIO {

  /** @return the time (epoch ms) of the last commit of the index, 0 if it was never committed. */
  long getLastTimeUsed();
}
