// Stand-in for com.obvavik.base.generator.Output (output formats a generator supports).
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The output types a generator supports; without it, XML only. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  /** @return the supported output types */
  OutputType[] types();
}
