// Stand-in for com.obvavik.base.serial.OutputType (the output formats).
package com.obvavik.base.serial;

/** The formats a {@link UniversalPrinter} writes; chosen with the {@code format} parameter. */
public enum OutputType {

  /** XML (the default). */
  XML,

  /** JSON ({@code format=json}). */
  JSON,

  /** CSV ({@code format=csv}), rows set with {@link UniversalPrinter#setCSVOutput}. */
  CSV
}
