// Stand-in for com.obvavik.base.changes.ChangesListener (the server's framework): callbacks for content changes.
package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Notified by the server when content changes. {@code batch} is not null when the change is part of a
 * batch opened by {@link #startBatch}; {@code groups} are the groups the changed object is visible in.
 */
public interface ChangesListener {

  /** A batch of changes starts. */
  void startBatch(Database db, ChangesBatch batch);

  /** A batch of changes is complete. */
  void completeBatch(Database db, ChangesBatch batch);

  /** A group was deleted. */
  void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name);

  /** A group was created. */
  void createGroup(Database db, @Nullable ChangesBatch batch, Group group);

  /** A group was modified. */
  void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group);

  /** The properties of a group were modified. */
  void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group);

  /** A group was archived. */
  void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  /** A group was renamed ({@code name} is the former name). */
  void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  /** A project was created. */
  void createProject(Database db, @Nullable ChangesBatch batch, Group project);

  /** A project was deleted. */
  void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name);

  /** A project was modified. */
  void modifyProject(Database db, @Nullable ChangesBatch batch, Group project);

  /** A project was archived. */
  void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  /** A project was renamed ({@code name} is the former name). */
  void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  /** A version of a document was created. */
  void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  /** A version of a document was archived. */
  void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  /** A workflow was created or changed. */
  void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups);

  /** A workflow was deleted. */
  void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long workflow, Collection<Group> groups);

  /** A comment was created. */
  void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  /** A comment was modified. */
  void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  /** A comment was archived. */
  void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  /** A comment was unarchived. */
  void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  /** A comment was deleted. */
  void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups);

  /** A task (comment thread with a status) was updated. */
  void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups);

  /** A URI (document, folder or URL) was created. */
  void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /** A URI was modified. */
  void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /** A URI was archived. */
  void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /** A document was deleted. */
  void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  /** A folder was deleted. */
  void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  /** A URL was deleted. */
  void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups);

  /** A publication was created, {@code added} are its URIs. */
  void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added);

  /** A publication was modified. */
  void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added,
      Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids);

  /** A publication was deleted, {@code removed} were its URIs. */
  void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed);
}
