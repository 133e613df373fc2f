// Stand-in for com.obvavik.db.model.XLink (the server's database): a comment, task, workflow or version from stubs/data/store.xml.
package com.obvavik.db.model;

import java.util.Date;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;

/** An XLink: a comment, a task (a comment with a status), a workflow or a version (release) of a URI. */
public final class XLink {

  private final Long id;
  private final String type;
  private final boolean accepted;
  private final boolean archived;
  private final @Nullable Long uriId;
  private final @Nullable Long groupId;
  private final @Nullable Long parentId;
  private final String title;
  private final String content;
  private final @Nullable String labels;
  private final String author;
  private final Date created;
  private final @Nullable String status;
  private final @Nullable String priority;
  private final @Nullable String assignedTo;
  private final @Nullable Date due;
  private final @Nullable String versionName;

  XLink(Element e) {
    this.id = Store.id(e, "id");
    this.type = e.getAttribute("type");
    this.accepted = !"false".equals(e.getAttribute("accepted"));
    this.archived = "true".equals(e.getAttribute("archived"));
    this.uriId = Store.optionalLong(e, "uri");
    this.groupId = Store.optionalLong(e, "group");
    this.parentId = Store.optionalLong(e, "parent");
    this.title = e.getAttribute("title");
    this.content = e.getTextContent().trim();
    this.labels = Store.optional(e, "labels");
    this.author = e.getAttribute("author");
    this.created = Store.date(e, "created");
    this.status = Store.optional(e, "status");
    this.priority = Store.optional(e, "priority");
    this.assignedTo = Store.optional(e, "assignedto");
    this.due = Store.optionalDate(e, "due");
    this.versionName = Store.optional(e, "version");
  }

  /** @return the XLink ID. */
  public Long getId() {
    return this.id;
  }

  /** @return "comment", "task", "workflow" or "version". */
  public String getType() {
    return this.type;
  }

  /** @return "Workflow" for workflows, "Comment" otherwise. */
  public String getContentRole() {
    return "workflow".equals(this.type) ? "Workflow" : "Comment";
  }

  /** @return whether the XLink was accepted (moderation). */
  public boolean isAccepted() {
    return this.accepted;
  }

  /** @return whether the XLink is archived. */
  public boolean isArchived() {
    return this.archived;
  }

  /** @return the ID of the URI it is attached to, if any. */
  public @Nullable Long getURIId() {
    return this.uriId;
  }

  /** @return the ID of its group, if any. */
  public @Nullable Long getGroupId() {
    return this.groupId;
  }

  /** @return the ID of the XLink it replies to, null for a thread root. */
  public @Nullable Long getParentId() {
    return this.parentId;
  }

  /** @return the title. */
  public String getTitle() {
    return this.title;
  }

  /** @return the content (plain text). */
  public String getContent() {
    return this.content;
  }

  /** @return the comma-separated labels, if any. */
  public @Nullable String getLabels() {
    return this.labels;
  }

  /** @return the username of the author. */
  public String getAuthorUsername() {
    return this.author;
  }

  /** @return the creation date. */
  public Date getCreated() {
    return this.created;
  }

  /** @return the status (tasks and workflows), if any. */
  public @Nullable String getStatus() {
    return this.status;
  }

  /** @return the priority (tasks and workflows), if any. */
  public @Nullable String getPriority() {
    return this.priority;
  }

  /** @return the username it is assigned to, if any. */
  public @Nullable String getAssignedTo() {
    return this.assignedTo;
  }

  /** @return the due date, if any. */
  public @Nullable Date getDue() {
    return this.due;
  }

  /** @return the version name (versions only). */
  public @Nullable String getVersionName() {
    return this.versionName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof XLink && ((XLink) o).id.equals(this.id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String toString() {
    return "XLink(" + this.id + ":" + this.type + ")";
  }
}
