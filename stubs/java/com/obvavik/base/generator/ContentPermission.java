// Stand-in for com.obvavik.base.generator.ContentPermission (documents the check on content).
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a {@code getPermissionCheck} method with the check that applies to the content. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContentPermission {

  /** @return the check class */
  Class<? extends PermissionCheck> value();
}
