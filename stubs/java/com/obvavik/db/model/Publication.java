// Stand-in for com.obvavik.db.model.Publication (the server's database): a publication from stubs/data/store.xml.
package com.obvavik.db.model;

import java.util.List;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;

/** A publication: a root document and the documents it embeds. */
public final class Publication {

  private final Long id;
  private final String publicationId;
  private final String title;
  private final @Nullable String type;
  private final Long rootURIId;
  private final List<Long> embedded;

  Publication(Element e) {
    this.id = Store.id(e, "id");
    this.publicationId = e.getAttribute("publicationid");
    this.title = e.getAttribute("title");
    this.type = Store.optional(e, "type");
    this.rootURIId = Store.id(e, "rooturi");
    this.embedded = Store.ids(e.getAttribute("embeds"));
  }

  /** @return the database ID. */
  public Long getId() {
    return this.id;
  }

  /** @return the publication ID (a name unique per host). */
  public String getPublicationId() {
    return this.publicationId;
  }

  /** @return the title. */
  public String getTitle() {
    return this.title;
  }

  /** @return the publication type, if any. */
  public @Nullable String getType() {
    return this.type;
  }

  /** @return the ID of the root URI. */
  public Long getRootURIId() {
    return this.rootURIId;
  }

  /** IDs of the URIs embedded in the publication (root excluded). */
  List<Long> getEmbeddedURIIds() {
    return this.embedded;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Publication && ((Publication) o).id.equals(this.id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String toString() {
    return "Publication(" + this.id + ":" + this.publicationId + ")";
  }
}
