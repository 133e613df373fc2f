// Stand-in for com.obvavik.base.serial.UniversalPrinter (the server's printer for XML, JSON and CSV).
package com.obvavik.base.serial;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Prints one stream of calls as XML ({@link XMLOutputPrinter}), JSON or CSV, to a writer.
 * {@link #close()} ends the document (JSON closes the root object, CSV writes the header if no
 * row came); {@link #flush()} only flushes. Also prints the server's comment, task and workflow
 * XML (in JSON, the same structure).
 */
public final class UniversalPrinter extends OutputPrinter implements AutoCloseable {

  private final OutputType type;

  private final Writer out;

  private final OutputPrinter printer;

  private boolean closed;

  /**
   * @param type the output format
   * @param out  where to print
   */
  public UniversalPrinter(OutputType type, Writer out) {
    this.type = type;
    this.out = out;
    this.printer = type == OutputType.JSON ? new JSONPrinter(out)
        : type == OutputType.CSV ? new CSVPrinter(out) : new XMLOutputPrinter(out);
  }

  /**
   * @param type the output format
   * @return an in-memory printer; {@link #toString()} returns what it printed
   */
  public static UniversalPrinter newWriter(OutputType type) {
    return new UniversalPrinter(type, new StringWriter());
  }

  /** @return the output format */
  public OutputType getType() {
    return this.type;
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    this.printer.startObject(name, option);
  }

  @Override
  public void endObject() {
    this.printer.endObject();
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.printer.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.printer.endCollection();
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    this.printer.field(name, value, option);
  }

  @Override
  public void field(String name, long value) {
    this.printer.field(name, value);
  }

  @Override
  public void field(String name, boolean value) {
    this.printer.field(name, value);
  }

  /**
   * CSV only: every object named {@code rowObjectName} becomes a line with these columns.
   *
   * @param rowObjectName the name of the row objects
   * @param columns       the field names of the columns
   */
  public void setCSVOutput(String rowObjectName, List<String> columns) {
    if (this.printer instanceof CSVPrinter) ((CSVPrinter) this.printer).setOutput(rowObjectName, columns);
  }

  /**
   * CSV only: the header line (default: the column names).
   *
   * @param headers the headers, in column order
   */
  public void setCSVHeaders(List<String> headers) {
    if (this.printer instanceof CSVPrinter) ((CSVPrinter) this.printer).setHeaders(headers);
  }

  /** Flushes the writer; the document stays open. */
  public void flush() {
    try {
      this.out.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** Ends the document and flushes; later calls do nothing. */
  @Override
  public void close() {
    if (this.closed) return;
    this.closed = true;
    if (this.printer instanceof JSONPrinter) ((JSONPrinter) this.printer).finish();
    if (this.printer instanceof CSVPrinter) ((CSVPrinter) this.printer).header();
    flush();
  }

  /** @return for an in-memory printer, what was printed so far */
  @Override
  public String toString() {
    return this.out.toString();
  }

  /**
   * Prints a comment: {@code <comment id="" contentrole="" created="" status="" priority=""
   * assignedto="" due=""><author username="" fullname=""/><title>…</title>
   * <content type="text/plain">…</content><labels>…</labels><context uri="URIID"/></comment>}
   * (attributes and elements without a value are left out). The stand-in always prints the whole
   * comment: the arguments marked unused are accepted for the callers and ignored.
   *
   * @param xl    the comment
   * @param db    the database, to find the author's name
   * @param group unused
   * @param user  unused
   * @param a     unused
   * @param b     unused
   * @param c     unused
   * @param d     unused
   * @param extra unused
   * @throws QueryFailedException if the author cannot be loaded
   */
  public void writeComment(XLink xl, Database db, @Nullable Group group, @Nullable Member user,
      boolean a, boolean b, boolean c, boolean d, @Nullable Object extra) throws QueryFailedException {
    startObject("comment");
    field("id", xl.getId());
    field("contentrole", xl.getContentRole());
    field("created", iso(xl.getCreated()));
    field("status", xl.getStatus());
    field("priority", xl.getPriority());
    field("assignedto", xl.getAssignedTo());
    field("due", iso(xl.getDue()));
    Member author = DatabaseQuery.getMemberByUsername(db, xl.getAuthorUsername());
    startObject("author");
    field("username", xl.getAuthorUsername());
    field("fullname", author == null ? null : author.getFullName());
    endObject();
    field("title", xl.getTitle(), FieldOption.XML_ELEMENT);
    startObject("content");
    field("type", "text/plain");
    field("text", xl.getContent(), FieldOption.XML_TEXT);
    endObject();
    field("labels", xl.getLabels(), FieldOption.XML_ELEMENT);
    if (xl.getURIId() != null) {
      startObject("context");
      field("uri", xl.getURIId());
      endObject();
    }
    endObject();
  }

  /**
   * Prints a task or discussion: {@code <task id="ROOTID" replies="N" status="" priority=""
   * assignedto="" due="">}, the {@code <uri id="" title="" path=""/>} once loaded (decoded path),
   * one {@code <comment>} per comment loaded, root first, then {@code </task>}.
   *
   * @param task        the discussion (comments and URI loaded by the caller)
   * @param elementName the element name, e.g. "task"
   * @param db          the database
   * @param user        unused
   * @param a           unused
   * @param b           unused
   * @param c           unused
   * @param extra       unused
   * @throws QueryFailedException if an author cannot be loaded
   */
  public void writeDiscussion(Discussion task, String elementName, Database db, @Nullable Member user,
      boolean a, boolean b, boolean c, @Nullable Object extra) throws QueryFailedException {
    XLink root = task.getRoot();
    startObject(elementName);
    field("id", root.getId());
    field("replies", task.getReplyCount());
    field("status", root.getStatus());
    field("priority", root.getPriority());
    field("assignedto", root.getAssignedTo());
    field("due", iso(root.getDue()));
    URI uri = task.getURI();
    if (uri != null) {
      startObject("uri");
      field("id", uri.getId());
      field("title", uri.getTitle());
      field("path", uri.getDecodedPath());
      endObject();
    }
    writeComment(root, db, null, user, true, true, true, true, null);
    for (XLink comment : task.getComments()) {
      if (!comment.getId().equals(root.getId())) writeComment(comment, db, null, user, true, true, true, true, null);
    }
    endObject();
  }

  /**
   * Prints each workflow: {@code <workflow id="" status="" priority="" assignedto="" due="">},
   * then its thread (the workflow XLink and its accepted, non-archived replies in its group) as
   * {@code <comment>} elements, then {@code </workflow>}. Opens its own database session.
   *
   * @param workflows the workflow XLinks
   * @param a         unused
   * @param b         unused
   * @param user      unused
   * @param releaseId unused: the stand-in prints the same workflows for every version
   * @throws QueryFailedException if the data cannot be read
   */
  public void writeWorkflow(List<XLink> workflows, boolean a, boolean b, @Nullable Member user,
      @Nullable Long releaseId) throws QueryFailedException {
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      throw new QueryFailedException("Unable to open the database", ex);
    }
    try {
      for (XLink wf : workflows) {
        startObject("workflow");
        field("id", wf.getId());
        field("status", wf.getStatus());
        field("priority", wf.getPriority());
        field("assignedto", wf.getAssignedTo());
        field("due", iso(wf.getDue()));
        Group group = DatabaseQuery.getGroupById(db, wf.getGroupId());
        if (group != null) {
          Discussion thread = new Discussion(wf, Collections.singleton(group.getName()));
          thread.loadAllComments(db, 1000);
          for (XLink comment : thread.getComments()) writeComment(comment, db, group, user, true, true, true, true, null);
        }
        endObject();
      }
    } finally {
      db.close();
    }
  }

  private static @Nullable String iso(@Nullable Date date) {
    return date == null ? null : ISO8601.DATETIME.format(date.getTime());
  }
}
