// Stand-in for org.obvavik.flint.lucene.LuceneIndex (the maker's library): an index in a Lucene directory.
package org.obvavik.flint.lucene;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.IndexIO;
import org.obvavik.flint.IndexOpenException;
import org.obvavik.flint.OpenIndexManager;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An index in a Lucene directory, written through one IndexWriter and searched through near-real-time
 * searchers. Closing it commits and releases the directory; any later use reopens it.
 */
public class LuceneIndex extends Index {

  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndex.class);

  /** Key of the commit time in the commit user data. */
  private static final String LAST_COMMIT = "flint.lastcommit";

  private final File directory;
  private final Analyzer analyzer;

  /** Shared by writes and acquisitions, exclusive for close. */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  private @Nullable IndexWriter writer;
  private @Nullable SearcherManager searchers;
  private volatile long lastCommit;

  /**
   * Opens (or creates) the index in the directory.
   *
   * @throws IndexOpenException if the directory is locked by another writer
   * @throws IOException if it cannot be opened (an IllegalArgumentException from Lucene for an unknown codec)
   */
  public LuceneIndex(String id, File directory, Analyzer analyzer) throws IOException, IndexException {
    super(id);
    this.directory = directory;
    this.analyzer = analyzer;
    this.lock.readLock().lock();
    try {
      open();
    } catch (LockObtainFailedException ex) {
      throw new IndexOpenException("Index " + id + " is already in use", ex);
    } finally {
      this.lock.readLock().unlock();
    }
    OpenIndexManager.used(this);
  }

  /** @return the analyzer given to the constructor. */
  public Analyzer getAnalyzer() {
    return this.analyzer;
  }

  @Override
  public IndexIO getIndexIO() {
    return () -> this.lastCommit;
  }

  @Override
  public void close() {
    this.lock.writeLock().lock();
    try {
      synchronized (this) {
        if (this.writer == null) return;
        try {
          commitNow();
          this.searchers.close();
          this.writer.close();
          this.writer.getDirectory().close();
        } catch (IOException ex) {
          LOGGER.error("Failed to close index {}", getIndexID(), ex);
        } finally {
          this.writer = null;
          this.searchers = null;
        }
      }
    } finally {
      this.lock.writeLock().unlock();
      OpenIndexManager.closed(this);
    }
  }

  /** @return a refreshed near-real-time searcher, to give back with {@link #releaseSearcher}. */
  IndexSearcher acquireSearcher() throws IOException {
    IndexSearcher searcher;
    this.lock.readLock().lock();
    try {
      SearcherManager manager = open();
      manager.maybeRefresh();
      searcher = manager.acquire();
    } finally {
      this.lock.readLock().unlock();
    }
    OpenIndexManager.used(this);
    return searcher;
  }

  /** Gives back a searcher from {@link #acquireSearcher()} (valid even if the index was closed since). */
  void releaseSearcher(IndexSearcher searcher) throws IOException {
    searcher.getIndexReader().decRef();
  }

  @Override
  protected void update(@Nullable DeleteRule rule, List<FlintDocument> documents) throws IndexException {
    Query delete = null;
    if (rule instanceof LuceneDeleteRule lucene) delete = lucene.toQuery();
    else if (rule != null) throw new IndexException("Unsupported delete rule " + rule.getClass().getName());
    List<Document> docs = new ArrayList<>();
    for (FlintDocument doc : documents) docs.add(toDocument(doc));
    this.lock.readLock().lock();
    try {
      open();
      if (delete == null) this.writer.addDocuments(docs);
      else this.writer.updateDocuments(delete, docs);
    } catch (IOException | IllegalArgumentException ex) {
      throw new IndexException("Failed to update index " + getIndexID() + ": " + ex.getMessage(), ex);
    } finally {
      this.lock.readLock().unlock();
    }
    OpenIndexManager.used(this);
  }

  @Override
  protected void deleteAll() throws IndexException {
    this.lock.readLock().lock();
    try {
      open();
      this.writer.deleteAll();
    } catch (IOException ex) {
      throw new IndexException("Failed to clear index " + getIndexID(), ex);
    } finally {
      this.lock.readLock().unlock();
    }
    OpenIndexManager.used(this);
  }

  @Override
  protected void commit() {
    this.lock.readLock().lock();
    try {
      synchronized (this) {
        if (this.writer != null) commitNow();
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to commit index {}", getIndexID(), ex);
    } finally {
      this.lock.readLock().unlock();
    }
  }

  /** Opens the writer and searcher manager if needed; the caller holds the lock. */
  private synchronized SearcherManager open() throws IOException {
    if (this.writer != null) return this.searchers;
    IndexWriterConfig config = new IndexWriterConfig(this.analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    FSDirectory dir = FSDirectory.open(this.directory.toPath());
    IndexWriter w;
    try {
      w = new IndexWriter(dir, config);
    } catch (IOException | RuntimeException ex) {
      dir.close();
      throw ex;
    }
    Iterable<Map.Entry<String, String>> data = w.getLiveCommitData();
    if (data != null) {
      for (Map.Entry<String, String> e : data) {
        if (LAST_COMMIT.equals(e.getKey())) this.lastCommit = Long.parseLong(e.getValue());
      }
    }
    this.searchers = new SearcherManager(w, null);
    this.writer = w;
    return this.searchers;
  }

  /** Commits if there are changes; the caller holds the monitor and the writer is open. */
  private void commitNow() throws IOException {
    if (!this.writer.hasUncommittedChanges()) return;
    long now = System.currentTimeMillis();
    this.writer.setLiveCommitData(Map.of(LAST_COMMIT, String.valueOf(now)).entrySet());
    this.writer.commit();
    this.lastCommit = now;
  }

  /** Turns a flint document into a Lucene one (see the field mapping in the shared contract). */
  private static Document toDocument(FlintDocument fdoc) {
    Document doc = new Document();
    Set<String> sorted = new HashSet<>();
    for (FlintField f : fdoc.fields()) {
      String name = f.name();
      String value = f.value();
      if (name.isEmpty() || value == null) continue;
      Field.Store store = f.store() ? Field.Store.YES : Field.Store.NO;
      FlintField.DocValuesType dv = f.docValues();
      try {
        if (f.numeric() != null) {
          value = value.trim();
          long sortable;
          switch (f.numeric()) {
            case INT -> {
              int i = Integer.parseInt(value);
              doc.add(new IntPoint(name, i));
              sortable = i;
            }
            case LONG -> {
              long l = Long.parseLong(value);
              doc.add(new LongPoint(name, l));
              sortable = l;
            }
            case FLOAT -> {
              float x = Float.parseFloat(value);
              doc.add(new FloatPoint(name, x));
              sortable = NumericUtils.floatToSortableInt(x);
            }
            default -> {
              double d = Double.parseDouble(value);
              doc.add(new DoublePoint(name, d));
              sortable = NumericUtils.doubleToSortableLong(d);
            }
          }
          doc.add(new StringField(name, value, Field.Store.NO));
          if (f.store()) doc.add(numericStored(name, f.numeric(), value));
          if (dv == FlintField.DocValuesType.SORTED_NUMERIC) doc.add(new SortedNumericDocValuesField(name, sortable));
        } else if (f.dateFormat() != null) {
          SimpleDateFormat format = new SimpleDateFormat(f.dateFormat());
          format.setTimeZone(TimeZone.getTimeZone("UTC"));
          FlintField.Resolution resolution = f.resolution() == null ? FlintField.Resolution.MILLISECOND : f.resolution();
          value = DateTools.dateToString(format.parse(value.trim()), LuceneUtils.toResolution(resolution));
          doc.add(new StringField(name, value, store));
        } else {
          doc.add(f.tokenize() ? new TextField(name, value, store) : new StringField(name, value, store));
        }
      } catch (NumberFormatException | ParseException ex) {
        LOGGER.warn("Field {} ignored: invalid value '{}'", name, value);
        continue;
      }
      if (dv == FlintField.DocValuesType.SORTED && sorted.add(name)) {
        doc.add(new SortedDocValuesField(name, new BytesRef(value)));
      } else if (dv == FlintField.DocValuesType.SORTED_SET) {
        doc.add(new SortedSetDocValuesField(name, new BytesRef(value)));
      }
    }
    return doc;
  }

  /** @return the stored value as a number of its type, so that stored documents give it back as one */
  private static StoredField numericStored(String name, FlintField.NumericType type, String value) {
    return switch (type) {
      case INT -> new StoredField(name, Integer.parseInt(value));
      case LONG -> new StoredField(name, Long.parseLong(value));
      case FLOAT -> new StoredField(name, Float.parseFloat(value));
      default -> new StoredField(name, Double.parseDouble(value));
    };
  }
}
