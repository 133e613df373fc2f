/*
 * Records indexing lifecycle events in a logger named "Index". Each listener callback wraps its
 * job or batch in an IndexEvent and passes it to the info, warn or error method inherited from
 * XLoggerAdaptor. IndexEvent writes itself as text and as a job XML element. It derives the group
 * id, group name, ticket and title from the batch index name, expected as id/name/type, or from
 * the job's PSRequester. Jobs of TASK content type get no start or complete entries, but their
 * failures are still logged. When a batch ends, its index name also decides whether a group
 * catalog or the help catalog is saved.
 */
package com.obvavik.search.flint.log;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.search.GroupIndexReindexing;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.IndexUtils;
import com.obvavik.search.flint.PSContentType;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;

/**
 * Listens to indexing events and log them.
 *
 *
 */
public final class PSIndexListener extends XLoggerAdaptor implements IndexListener {

  /**
   * getType reports START as a start and both COMPLETE and FAIL as an end; INDEX marks warnings
   * and errors raised during a job.
   */
  private static enum EventType {
    START,
    INDEX,
    COMPLETE,
    FAIL
  }

  public PSIndexListener() {
    super("Index");
  }

  @Override
  public void warn(IndexJob job, String msg) {
    warn(new IndexEvent(EventType.INDEX, job, msg));
  }

  @Override
  public void error(IndexJob job, String msg, Throwable throwable) {
    // Anticipates unexpected XML kind of errors...
    if (throwable instanceof IndexException && throwable.getCause() != null && throwable.getCause() instanceof TransformerException) {
      // Logs the TransformerException itself instead of the IndexException that wraps it, so the
      // XML error is what appears in the log.
      error(new IndexEvent(EventType.INDEX, job, msg), throwable.getCause());
    } else {
      error(new IndexEvent(EventType.INDEX, job, msg), throwable);
    }
  }

  @Override
  public void endJob(IndexJob job) {
    // A successful job logs COMPLETE only for content types other than TASK, while a failed job
    // logs FAIL at error level for any type.
    if (job.wasSuccessful()) {
      if (job.getContentType() != PSContentType.TASK) {
        info(new IndexEvent(EventType.COMPLETE, job));
      }
    } else {
      error(new IndexEvent(EventType.FAIL, job));
    }
  }

  @Override
  public void startJob(IndexJob job) {
    if (job.getContentType() != PSContentType.TASK) {
      info(new IndexEvent(EventType.START, job));
    }
  }

  @Override
  public void startBatch(IndexBatch batch) {
    info(new IndexEvent(EventType.START, batch));
  }

  @Override
  public void endBatch(IndexBatch batch) {
    info(new IndexEvent(EventType.COMPLETE, batch));

    // ObvaVikSearch specific bits

    // Special case: if reindexing a group, need to save the catalog
    String index = batch.getIndex();
    // A null index gives no parts, so neither catalog branch runs.
    String[] parts = index != null ? index.split("/") : new String[0];
    // Example: index "42/team/docs" gives a first part "42", which is all digits, so group 42 is
    // checked; "help/x" falls through to the help branch.
    if (parts.length != 0 && parts[0].matches("^\\d+$")) {
      Long groupid = Long.parseLong(parts[0]);
      // Only the batch registered as the reindexing batch of that group triggers a catalog save.
      if (GroupIndexReindexing.isReindexingBatch(groupid, batch.getID())) {
        IndexMaster master = IndexMaster.getInstance();
        // The group index is closed only when stopReindexing reports true; the catalog is saved in
        // either case.
        if (GroupIndexReindexing.stopReindexing(groupid)) {
          master.closeIndex(groupid);
        }
        Catalogs.save(master.getCatalog(groupid));
      }
    } else if (parts.length != 0 && "help".equals(parts[0])) {
      Catalogs.save("help");
    }
  }

  /**
   * Holds either a job or a batch, never both: each constructor sets one and nulls the other. Only
   * job events carry a message.
   */
  private static final class IndexEvent implements XLoggable {

    private final EventType type;
    private final @Nullable IndexJob job;
    private final @Nullable IndexBatch batch;
    private final @Nullable String message;

    public IndexEvent(EventType type, IndexBatch batch) {
      this.type = type;
      this.job = null;
      this.batch = batch;
      this.message = null;
    }

    public IndexEvent(EventType type, IndexJob job) {
      this.type = type;
      this.job = job;
      this.batch = null;
      this.message = null;
    }

    public IndexEvent(EventType type, IndexJob job, String message) {
      this.type = type;
      this.job = job;
      this.batch = null;
      this.message = message;
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      // Example text: "[INDEX] - msg Requester=r Index=i/group Content=c/type".
      out.append("[").append(this.type).append(']');
      if (this.message != null) {
        out.append(" - ").append(this.message);
      }
      if (this.job != null) {
        out.append(" Requester=").append(this.job.getRequester().getRequesterID());
        out.append(" Index=").append(this.job.getIndex().getIndexID());
        // Assumes the requester is a PSRequester, as do getGroup and getTitle.
        out.append('/').append(((PSRequester)this.job.getRequester()).getGroupName());
        out.append(" Content=").append(getContentID(this.job));
        out.append('/').append(this.job.getContentType().toString());
      } else if (this.batch != null) {
        out.append(" Batch=").append(this.batch.getID());
      if (this.batch.getIndex() != null) {
          out.append(" Index=").append(this.batch.getIndex());
        }
        out.append(" Documents=").append(this.batch.getTotalDocuments());
        out.append(" Duration=").append(this.batch.getTotalDuration());
      }
      return out.toString();
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      // Writes one job element, for example <job type="START" batch="b" ... />; when there is a
      // message, it becomes the escaped element body.
      xml.append("<job");
      xml.append(" type=\"").append(this.type.toString()).append('"');
      if (this.job != null) {
        attribute(xml, "process", this.job.getRequester().getRequesterID());
        if (this.job.getBatch() != null) {
          attribute(xml, "batch", this.job.getBatch().getID());
        }
        attribute(xml, "index", this.job.getIndex().getIndexID());
        attribute(xml, "contenttype", this.job.getContentType().toString());
        attribute(xml, "contentid", getContentID(this.job));
      } else if (this.batch != null) {
        attribute(xml, "batch", this.batch.getID());
        attribute(xml, "created", ISO8601.DATETIME.format(this.batch.getCreation().getTime()));
        attribute(xml, "started", ISO8601.DATETIME.format(this.batch.getStart().getTime()));
        attribute(xml, "computing", String.valueOf(this.batch.getComputingDuration()));
        attribute(xml, "indexing", String.valueOf(this.batch.getIndexingDuration()));
        attribute(xml, "documents", String.valueOf(this.batch.getTotalDocuments()));
        attribute(xml, "total", String.valueOf(this.batch.getTotalDuration()));
      }
      if (this.message != null) {
        xml.append('>')
           .append(XMLUtils.escapeText(this.message))
           .append("</job>");
      } else {
        xml.append(" />");
      }
    }

    /**
     * @return the identified group
     */
    @Override
    public @Nullable Long getGroupID() {
      // The id comes from toGroupID, so help and urls indexes give null.
      String id = toGroupID(this.job, this.batch);
      return id != null ? Long.valueOf(id) : null;
    }

    /**
     * @return The group name.
     */
    @Override
    public @Nullable String getGroup() {
      // For a batch, the group name is the second segment of the index name. For example,
      // "42/team/docs" gives "team", while "42/help/x" gives null. Requiring indexOf('/') > 0
      // rejects a name that starts with a slash.
      if (this.batch != null) {
        String indexName = this.batch.getIndex();
        if (indexName != null && indexName.indexOf('/') > 0) {
          String[] parts = indexName.split("/");
          // index name is always expected to be in format <id>/<name>/<type>
          if (parts.length > 1 && !"help".equals(parts[1]) && !"urls".equals(parts[1])) {
            return parts[1];
          }
        }
        return null;
      }
      return this.job == null ? null : ((PSRequester) this.job.getRequester()).getGroupName();
    }

    /**
     * @return reuses the batchID where possible
     */
    @Override
    public @Nullable String getTicket() {
      // Ticket order of preference: the batch id, then the job's batch id, then the requester id.
      if (this.batch != null) return this.batch.getID();
      if (this.job == null) return null;
      if (this.job.getBatch() != null) return this.job.getBatch().getID();
      // Else reuse the process id
      return this.job.getRequester().getRequesterID();
    }

    /**
     * @return The current user (not tracked by indexer)
     */
    @Override
    public @Nullable String getUser() {
      return null;
    }

    /**
     * Uses the last part of the batch index name, or the 'process name' set in PSRequester, as title.
     * @return the title when it's available
     */
    @Override
    public @Nullable String getTitle() {
      // Example: "42/team/docs" gives the title "docs"; a batch index name with fewer segments
      // gives "Batch Indexing".
      if (this.batch != null) {
        String indexName = this.batch.getIndex();
        if (indexName != null && indexName.indexOf('/') > 0) {
          String[] parts = indexName.split("/");
          // index name is always expected to be in format <id>/<name>/<type>
          if (parts.length > 2) {
            return parts[2];
          }
        }
        return "Batch Indexing";
      }
      return this.job == null ? null : ((PSRequester)this.job.getRequester()).getProcess();
    }

    /**
     * Indicates the start of something that will end or it's an isolated event that needs to be highlighted
     * @return <code>null</code> for batch jobs (those events are only there for information) or for
     *         events that are neither a start nor an end
     */
    @Override
    public XLoggable.@Nullable TYPE getType() {
      // batch events are not really useful for actual operation, and mainly there for information
      if (this.job != null && this.job.isBatch()) return null;
      if (this.type == EventType.START) return XLoggable.TYPE.START;
      if (this.type == EventType.COMPLETE || this.type == EventType.FAIL) return XLoggable.TYPE.END;
      return null;
    }

    /**
     * Writes a space, the name and the quoted value escaped for use in an attribute.
     */
    private static void attribute(Appendable xml, String name, String value) throws IOException {
      xml.append(' ');
      xml.append(name).append('=').append('"');
      xml.append(XMLUtils.escapeAttValue(value));
      xml.append('"');
    }

    /**
     * The help index keeps the raw id. URL, folder and document content use the first id from
     * getURIContentIDs, and other content uses the comment content id. The raw id is the fallback
     * when no id is found.
     */
    private static String getContentID(IndexJob job) {
      if ("help".equals(job.getIndex().getIndexID())) return job.getContentID();

      ContentType ctype = job.getContentType();
      if (ctype == PSContentType.URL || ctype == PSContentType.FOLDER || ctype == PSContentType.DOCUMENT) {
        Long[] ids = IndexUtils.getURIContentIDs(job.getContentID());
        if (ids != null) return String.valueOf(ids[0]);
      }

      Long id = IndexUtils.getCommentContentID(job.getContentID());
      return id == null ? job.getContentID() : String.valueOf(id);
    }
    /**
     * A batch uses the first segment of its index name, and a job uses its index id whole; help
     * and urls indexes, with or without sub-paths, give null.
     */
    private static @Nullable String toGroupID(@Nullable IndexJob job, @Nullable IndexBatch batch) {
      if (batch != null) {
        String index = batch.getIndex();
        if (index != null) {
          if (index.startsWith("help/") || index.equals("help") ||
              index.startsWith("urls/") || index.equals("urls")) return null;
          return index.split("/")[0];
        }
        return null;
      } else if (job != null) {
        String indexID = job.getIndex().getIndexID();
        return "help".equals(indexID) || "urls".equals(indexID) ? null : indexID;
      }
      return null;
    }

  }


}
