// Stand-in for com.obvavik.db.model.URI (the server's database): a folder, document or external URL from stubs/data/store.xml.
package com.obvavik.db.model;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;

/** A URI: a folder, a hosted document or an external URL; shared instance: setters write through. */
public final class URI {

  private final Long id;
  private final String scheme;
  private final Host host;
  private final @Nullable Integer port;
  private final String decodedPath;
  private final String path;
  private final String type;
  private final String title;
  private final @Nullable String docID;
  private final @Nullable String description;
  private final @Nullable String labels;
  private final @Nullable String documentType;
  private final boolean archived;
  private final boolean external;
  private final Date created;
  private final Date modified;
  private final Set<String> groupNames;
  private final @Nullable File file;
  private volatile @Nullable Long size;

  URI(Element e, Store store) {
    this.id = Store.id(e, "id");
    this.scheme = e.getAttribute("scheme");
    this.host = store.host(e.getAttribute("host"));
    this.port = Store.integer(e, "port");
    this.decodedPath = e.getAttribute("path");
    this.path = Store.encodePath(this.decodedPath);
    this.type = e.getAttribute("type");
    this.title = e.getAttribute("title");
    this.docID = Store.optional(e, "docid");
    this.description = Store.optional(e, "description");
    this.labels = Store.optional(e, "labels");
    this.documentType = Store.optional(e, "documenttype");
    this.archived = "true".equals(e.getAttribute("archived"));
    this.external = "true".equals(e.getAttribute("external"));
    this.created = Store.date(e, "created");
    Date m = Store.optionalDate(e, "modified");
    this.modified = m == null ? this.created : m;
    this.groupNames = Collections.unmodifiableSet(Store.names(e.getAttribute("groups")));
    this.file = this.external || "folder".equals(this.type) ? null : store.fileFor(this.decodedPath);
    Long s = Store.optionalLong(e, "size");
    this.size = s == null && this.file != null && this.file.isFile() ? Long.valueOf(this.file.length()) : s;
  }

  /** @return the URI ID. */
  public Long getId() {
    return this.id;
  }

  /** @return the scheme, e.g. "http". */
  public String getScheme() {
    return this.scheme;
  }

  /** @return the host. */
  public Host getHost() {
    return this.host;
  }

  /** @return the port, null for the scheme's default. */
  public @Nullable Integer getPort() {
    return this.port;
  }

  /** @return the URL-encoded path, e.g. "/ps/acme/docs/user%20guide.psml". */
  public String getPath() {
    return this.path;
  }

  /** @return the decoded path. */
  public String getDecodedPath() {
    return this.decodedPath;
  }

  /** @return "folder" for a folder, otherwise the media type. */
  public String getType() {
    return this.type;
  }

  /** @return the title. */
  public String getTitle() {
    return this.title;
  }

  /** @return the document ID, if any. */
  public @Nullable String getDocID() {
    return this.docID;
  }

  /** @return the description, if any. */
  public @Nullable String getDescription() {
    return this.description;
  }

  /** @return the comma-separated labels, if any. */
  public @Nullable String getLabels() {
    return this.labels;
  }

  /** @return the document type, if any. */
  public @Nullable String getDocumentType() {
    return this.documentType;
  }

  /** @return the size in bytes, null if unknown. */
  public @Nullable Long getSize() {
    return this.size;
  }

  /** Sets the size in bytes; persists at once in the shared store. */
  public void setSize(long size) {
    this.size = size;
  }

  /** @return whether the URI is archived. */
  public boolean isArchived() {
    return this.archived;
  }

  /** @return whether the URI is an external URL rather than a hosted document. */
  public boolean isExternal() {
    return this.external;
  }

  /** @return the creation date. */
  public Date getDateCreated() {
    return this.created;
  }

  /** @return the last modification date. */
  public Date getDateModified() {
    return this.modified;
  }

  /** @return the stored file of an internal document, null for folders and external URLs. */
  public @Nullable File getFile() {
    return this.file;
  }

  /** @return the URL: scheme://host[:port]path. */
  public String getURL() {
    return this.scheme + "://" + this.host.getName() + (this.port == null ? "" : ":" + this.port) + this.path;
  }

  /** Names of the groups this URI was given explicitly in the data (besides the group URI patterns). */
  Set<String> getExplicitGroupNames() {
    return this.groupNames;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof URI && ((URI) o).id.equals(this.id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String toString() {
    return "URI(" + this.id + ":" + this.path + ")";
  }
}
