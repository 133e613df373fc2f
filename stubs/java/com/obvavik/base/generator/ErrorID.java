// Stand-in for com.obvavik.base.generator.ErrorID (a coded error).
package com.obvavik.base.generator;

/** A coded error, sent as {@code <error id="ID">message</error>}. */
public interface ErrorID {

  /** @return the numeric error code */
  int id();

  /** @return the default message */
  String message();
}
