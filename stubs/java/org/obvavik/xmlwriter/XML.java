// Stand-in for org.obvavik.xmlwriter.XML (the maker's XML writer library): holder of XML options.
package org.obvavik.xmlwriter;

/** Holder for XML writing options. */
public final class XML {

  private XML() {
  }

  /** Whether a writer handles namespaces. */
  public enum NamespaceAware {
    /** Namespace aware. */
    Yes,
    /** Not namespace aware. */
    No
  }
}
