// Stand-in for com.obvavik.base.generator.Requires (what a generator needs in the request).
package com.obvavik.base.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** What a generator needs; the start answers 400 when an item is missing. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /** @return whether a database connection is needed (it is always available, opened lazily) */
  boolean database() default false;

  /** @return whether the {@code group} parameter must name an existing group */
  boolean group() default false;

  /** @return whether the {@code member} parameter must name an existing member */
  boolean member() default false;

  /** @return whether the {@code uri} parameter must be the id of an existing URI */
  boolean uri() default false;

  /** @return the names of parameters that must be present and non-empty */
  String[] parameters() default {};
}
