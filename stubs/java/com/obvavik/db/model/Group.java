// Stand-in for com.obvavik.db.model.Group (the server's database): a group or project, loaded from stubs/data/store.xml.
package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;

/** A group (or a project, a group holding groups named "project-..."); shared instance: setters write through. */
public final class Group {

  private final Long id;
  private final String name;
  private final String description;
  private final @Nullable String ownerDirectory;
  private final boolean project;
  private final boolean archived;
  private final Properties properties = new Properties();
  private final List<GroupURI> groupURIs = new ArrayList<>();
  private volatile @Nullable Integer indexVersion;

  Group(Element e, Store store) {
    this.id = Store.id(e, "id");
    this.name = e.getAttribute("name");
    this.description = e.getAttribute("description");
    this.ownerDirectory = Store.optional(e, "owner");
    this.project = "true".equals(e.getAttribute("project"));
    this.archived = "true".equals(e.getAttribute("archived"));
    this.indexVersion = Store.integer(e, "indexversion");
    for (Element p : Store.children(e, "property")) {
      this.properties.setProperty(p.getAttribute("name"), p.getAttribute("value"));
    }
    for (Element g : Store.children(e, "groupuri")) {
      this.groupURIs.add(new GroupURI(g, store));
    }
  }

  /** @return the group ID. */
  public Long getId() {
    return this.id;
  }

  /** @return the lower-case hyphenated name, e.g. "acme-docs". */
  public String getName() {
    return this.name;
  }

  /** @return the description. */
  public String getDescription() {
    return this.description;
  }

  /** @return the owner directory (template name), null if none. */
  public @Nullable String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  /** @return whether this is a project. */
  public boolean isProject() {
    return this.project;
  }

  /** @return whether the group is archived. */
  public boolean isArchived() {
    return this.archived;
  }

  /** @return the group properties (a copy). */
  public Properties getProperties() {
    Properties copy = new Properties();
    copy.putAll(this.properties);
    return copy;
  }

  /** @return the index version this group was last indexed with, null if never. */
  public @Nullable Integer getIndexVersion() {
    return this.indexVersion;
  }

  /** Sets the index version; persists at once in the shared store. */
  public void setIndexVersion(@Nullable Integer version) {
    this.indexVersion = version;
  }

  /** @return the URI patterns of this group. */
  public Collection<GroupURI> getGroupURIsCol() {
    return Collections.unmodifiableList(this.groupURIs);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Group && ((Group) o).id.equals(this.id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String toString() {
    return "Group(" + this.id + ":" + this.name + ")";
  }
}
