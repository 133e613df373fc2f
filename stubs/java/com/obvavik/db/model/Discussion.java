// Stand-in for com.obvavik.db.model.Discussion (the server's database): a task or comment thread.
package com.obvavik.db.model;

import com.obvavik.db.Database;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/** A thread: a root XLink and its replies, in the given groups. */
public final class Discussion {

  private final XLink root;
  private final Set<String> groupNames;
  private final List<XLink> comments = new ArrayList<>();
  private int replyCount = -1;
  private @Nullable URI uri;

  /** Creates a discussion for the thread starting at root, seen from the given groups. */
  public Discussion(XLink root, Collection<String> groupNames) {
    this.root = root;
    this.groupNames = new HashSet<>(groupNames);
  }

  /**
   * Loads the root and its replies (all levels), oldest first, at most max of them.
   * The reply count stays -1 when the root is archived, not accepted or not in the groups.
   */
  public void loadAllComments(Database db, int max) {
    Store store = Store.get();
    this.comments.clear();
    this.replyCount = -1;
    if (!visible(this.root, store)) return;
    List<XLink> thread = new ArrayList<>();
    thread.add(this.root);
    Set<Long> ids = new HashSet<>();
    ids.add(this.root.getId());
    boolean added = true;
    while (added) {
      added = false;
      for (XLink x : store.xlinks()) {
        if (x.getParentId() != null && ids.contains(x.getParentId()) && !ids.contains(x.getId()) && visible(x, store)) {
          ids.add(x.getId());
          thread.add(x);
          added = true;
        }
      }
    }
    thread.sort(Comparator.comparing(XLink::getCreated).thenComparing(XLink::getId));
    for (XLink x : thread) {
      if (this.comments.size() >= max) break;
      this.comments.add(x);
    }
    this.replyCount = this.comments.size() - 1;
  }

  private boolean visible(XLink x, Store store) {
    Group g = store.group(x.getGroupId());
    return x.isAccepted() && !x.isArchived() && g != null && this.groupNames.contains(g.getName());
  }

  /** @return the number of replies loaded, -1 if the thread should not be shown. */
  public int getReplyCount() {
    return this.replyCount;
  }

  /** Loads the URI the thread is attached to. */
  public void loadUri(Database db, Group group) {
    this.uri = Store.get().uri(this.root.getURIId());
  }

  /** @return the root XLink. */
  public XLink getRoot() {
    return this.root;
  }

  /** @return the comments loaded, root first. */
  public List<XLink> getComments() {
    return this.comments;
  }

  /** @return the URI once loaded, if any. */
  public @Nullable URI getURI() {
    return this.uri;
  }
}
