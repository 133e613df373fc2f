// Stand-in for com.obvavik.common.util.GenericBuilder (the server's common library).
package com.obvavik.common.util;

/** A builder of objects of type T. */
public interface GenericBuilder<T> {

  /** @return the object built. */
  T build();
}
