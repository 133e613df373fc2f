// Stand-in for com.obvavik.base.serial.OutputPrinter (one stream of calls printed as XML, JSON or CSV).
package com.obvavik.base.serial;

import org.jspecify.annotations.Nullable;

/**
 * A streaming printer: objects, collections and fields, printed as XML, JSON or CSV.
 * None of the methods throws a checked exception; a null field value is skipped.
 *
 * <p>In XML an object or a collection is an element, a field an attribute of the current
 * element (or a child element {@code <name>value</name>} when the element already has content).
 * In JSON the document is an object holding the root: objects are properties
 * ({@code "name":{…}}) or, inside a collection, anonymous items; collections are arrays.
 */
public abstract class OutputPrinter {

  /** How a collection is printed. */
  public enum CollectionOption {

    /** A wrapper element in XML, an array in JSON. */
    DEFAULT,

    /** An array in JSON; no wrapper in XML (the items go straight into the parent element). */
    JSON_ONLY
  }

  /** How a field is printed in XML (in JSON it is always a string property). */
  public enum FieldOption {

    /** An attribute. */
    DEFAULT,

    /** A child element {@code <name>value</name>}. */
    XML_ELEMENT,

    /** The text content of the current element. */
    XML_TEXT,

    /** An XML fragment copied unescaped into the current element. */
    XML_COPY
  }

  /** How an object is printed. */
  public enum ObjectOption {

    /** An element / a JSON object. */
    DEFAULT,

    /** A hint that the XML element has no children (it is then written as an empty element). */
    XML_EMPTY
  }

  /**
   * Starts an object.
   *
   * @param name the object name
   */
  public void startObject(String name) {
    startObject(name, ObjectOption.DEFAULT);
  }

  /**
   * Starts an object.
   *
   * @param name   the object name
   * @param option how it is printed
   */
  public abstract void startObject(String name, ObjectOption option);

  /** Ends the current object. */
  public abstract void endObject();

  /**
   * Starts a collection.
   *
   * @param name the collection name
   */
  public void startCollection(String name) {
    startCollection(name, CollectionOption.DEFAULT);
  }

  /**
   * Starts a collection.
   *
   * @param name   the collection name
   * @param option how it is printed
   */
  public abstract void startCollection(String name, CollectionOption option);

  /** Ends the current collection. */
  public abstract void endCollection();

  /**
   * A string field.
   *
   * @param name  the field name
   * @param value the value (skipped when null)
   */
  public void field(String name, @Nullable String value) {
    field(name, value, FieldOption.DEFAULT);
  }

  /**
   * A string field.
   *
   * @param name   the field name
   * @param value  the value (skipped when null)
   * @param option how it is printed in XML
   */
  public abstract void field(String name, @Nullable String value, FieldOption option);

  /**
   * A number field.
   *
   * @param name  the field name
   * @param value the value
   */
  public void field(String name, int value) {
    field(name, (long) value);
  }

  /**
   * A number field.
   *
   * @param name  the field name
   * @param value the value
   */
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  /**
   * A boolean field ("true"/"false" in XML).
   *
   * @param name  the field name
   * @param value the value
   */
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }
}
