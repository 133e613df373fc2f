// Stand-in for com.obvavik.base.serial.UniversallyPrintable (an object that prints itself).
package com.obvavik.base.serial;

/** An object that prints itself to an {@link OutputPrinter}. */
public interface UniversallyPrintable {

  /**
   * @param out the printer
   */
  void print(OutputPrinter out);
}
