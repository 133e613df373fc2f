// Stand-in for com.obvavik.base.publication.Publications (the server's framework): output of publications.
package com.obvavik.base.publication;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.model.Publication;

/** Static helpers for publications. */
public final class Publications {

  private Publications() {}

  /**
   * Prints {@code <publication id="PUBID" title="" type="" rooturi="ID"/>} (type only when set).
   *
   * @param pub the publication
   * @param out the printer
   */
  public static void print(Publication pub, OutputPrinter out) {
    out.startObject("publication");
    out.field("id", pub.getPublicationId());
    out.field("title", pub.getTitle());
    out.field("type", pub.getType());
    out.field("rooturi", pub.getRootURIId().toString());
    out.endObject();
  }
}
