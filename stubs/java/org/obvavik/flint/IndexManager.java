// Stand-in for org.obvavik.flint.IndexManager (the maker's library): the indexing queue and its workers.
package org.obvavik.flint;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentFetcher;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.flint.content.ContentTranslatorFactory;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.flint.lucene.LuceneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Queue of index jobs run by worker threads: HIGH jobs before LOW ones, slow-lane jobs on their own thread.
 * A job fetches its content, translates it to XML, turns it into iXML with the index's stylesheet, builds
 * the documents, replaces the content's previous documents with them and records their fields in the
 * index's catalog. Commits are made at most once per debounce delay per index.
 */
public final class IndexManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexManager.class);

  private final ContentFetcher fetcher;
  private final IndexListener listener;
  private final boolean withSlowLane;
  private final int debounceDelay;
  private final Map<String, ContentTranslatorFactory> factories = new ConcurrentHashMap<>();
  private volatile @Nullable ContentTranslator defaultTranslator;

  /** Queued jobs in order, and running jobs; guarded by this. */
  private final List<IndexJob> pending = new ArrayList<>();
  private final List<IndexJob> running = new ArrayList<>();
  private final List<Thread> workers = new ArrayList<>();
  private boolean stopped;

  /** Indexes with a commit scheduled. */
  private final Set<Index> toCommit = ConcurrentHashMap.newKeySet();
  private final ScheduledExecutorService committer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "flint-commit");
    t.setDaemon(true);
    return t;
  });

  /**
   * Starts the workers.
   *
   * @param nbThreads number of worker threads
   * @param withSingleThread whether slow-lane jobs get their own extra thread
   * @param debounceDelay ms to wait before committing changes to an index
   */
  public IndexManager(ContentFetcher fetcher, IndexListener listener, int nbThreads, boolean withSingleThread, int debounceDelay) {
    this.fetcher = fetcher;
    this.listener = listener;
    this.withSlowLane = withSingleThread;
    this.debounceDelay = Math.max(0, debounceDelay);
    for (int i = 0; i < Math.max(1, nbThreads); i++) startWorker("flint-indexer-" + i, false);
    if (withSingleThread) startWorker("flint-indexer-slow", true);
  }

  /** Registers the factory for each of its media types. */
  public void registerTranslatorFactory(ContentTranslatorFactory factory) {
    for (String mediaType : factory.getMimeTypesSupported()) this.factories.put(mediaType, factory);
  }

  /** Sets the translator used when no factory handles a media type. */
  public void setDefaultTranslator(ContentTranslator translator) {
    this.defaultTranslator = translator;
  }

  /** Sets the priority of the worker threads. */
  public synchronized void setThreadPriority(int priority) {
    for (Thread t : this.workers) t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
  }

  /** Queues a job removing every document of the index. */
  public void clear(Index index, Requester requester, IndexJob.Priority priority) {
    clear(null, index, requester, priority);
  }

  /** Queues a job removing every document of the index, as part of the batch (may be null). */
  public void clear(@Nullable IndexBatch batch, Index index, Requester requester, IndexJob.Priority priority) {
    add(IndexJob.newClearJob(index, requester, priority, batch));
  }

  /** Queues a job for the content (not in a batch); slow-lane jobs run on the slow-lane thread. */
  public void index(String contentId, ContentType type, Index index, Requester requester, IndexJob.Priority priority,
      boolean slowLane, @Nullable Map<String, String> params) {
    add(new IndexJob(contentId, type, index, requester, priority, null, slowLane, params));
  }

  /** Queues a job for the content as part of the batch; singleThread sends it to the slow-lane thread. */
  public void indexBatch(@Nullable IndexBatch batch, String contentId, ContentType type, Index index, Requester requester,
      IndexJob.Priority priority, boolean singleThread, @Nullable Map<String, String> params) {
    indexBatch(batch, contentId, type, index, requester, priority, singleThread, false, params);
  }

  /** Queues a job for the content as part of the batch; singleThread or slowLane send it to the slow-lane thread. */
  public void indexBatch(@Nullable IndexBatch batch, String contentId, ContentType type, Index index, Requester requester,
      IndexJob.Priority priority, boolean singleThread, boolean slowLane, @Nullable Map<String, String> params) {
    add(new IndexJob(contentId, type, index, requester, priority, batch, singleThread || slowLane, params));
  }

  /** @return the running and queued jobs. */
  public synchronized List<IndexJob> getStatus() {
    List<IndexJob> jobs = new ArrayList<>(this.running);
    jobs.addAll(this.pending);
    return jobs;
  }

  /** @return the running and queued jobs of the index (all jobs if null). */
  public synchronized List<IndexJob> getStatus(@Nullable Index index) {
    List<IndexJob> jobs = getStatus();
    if (index != null) jobs.removeIf(job -> job.getIndex() != index);
    return jobs;
  }

  /** Writes the iXML of the content (translated and transformed with the index's stylesheet), without indexing. */
  public void contentToIXML(Index index, Content content, @Nullable Map<String, String> params, Writer out) throws IndexException {
    transform(index, content, params, new StreamResult(out));
  }

  /** @return the documents the content would be indexed as (without the index's extra fields), without indexing. */
  public List<FlintDocument> contentToDocuments(Index index, Content content, @Nullable Map<String, String> params)
      throws IndexException {
    DOMResult result = new DOMResult();
    transform(index, content, params, result);
    return toDocuments(result.getNode(), index.getCatalog());
  }

  /** Stops the workers (the running jobs finish), then commits and closes the open indexes. */
  public void stop() {
    List<Thread> threads;
    synchronized (this) {
      this.stopped = true;
      notifyAll();
      threads = new ArrayList<>(this.workers);
    }
    for (Thread t : threads) {
      try {
        t.join(30000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    this.committer.shutdownNow();
    OpenIndexManager.closeAll();
  }

  // Queue
  // ----------------------------------------------------------------------------------------------

  private synchronized void add(IndexJob job) {
    if (this.stopped) {
      LOGGER.warn("Indexing stopped, job ignored: {}", job);
      return;
    }
    if (job.getBatch() != null) job.getBatch().jobQueued();
    this.pending.add(job);
    notifyAll();
  }

  private synchronized void startWorker(String name, boolean slowLane) {
    Thread t = new Thread(() -> work(slowLane), name);
    t.setDaemon(true);
    this.workers.add(t);
    t.start();
  }

  private void work(boolean slowLane) {
    IndexJob job;
    while ((job = next(slowLane)) != null) {
      try {
        run(job);
      } catch (RuntimeException ex) {
        LOGGER.error("Unexpected failure of {}", job, ex);
      }
    }
  }

  /** @return the next job for this thread (waiting for one), null once stopped. */
  private synchronized @Nullable IndexJob next(boolean slowLane) {
    while (!this.stopped) {
      IndexJob job = pick(slowLane);
      if (job != null) {
        this.pending.remove(job);
        this.running.add(job);
        return job;
      }
      try {
        wait();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return null;
  }

  /**
   * The first runnable HIGH job, else the first runnable LOW one. A job waits for the clear jobs of its
   * index queued before it or running; a clear job waits until no job of its index runs.
   */
  private @Nullable IndexJob pick(boolean slowLane) {
    Set<Index> clearing = new HashSet<>();
    for (IndexJob r : this.running) {
      if (r.isClearJob()) clearing.add(r.getIndex());
    }
    IndexJob low = null;
    for (IndexJob job : this.pending) {
      boolean runnable = (this.withSlowLane && job.isSlowLane()) == slowLane && !clearing.contains(job.getIndex())
          && !(job.isClearJob() && this.running.stream().anyMatch(r -> r.getIndex() == job.getIndex()));
      if (runnable && job.getPriority() == IndexJob.Priority.HIGH) return job;
      if (runnable && low == null) low = job;
      if (job.isClearJob()) clearing.add(job.getIndex());
    }
    return low;
  }

  // Jobs
  // ----------------------------------------------------------------------------------------------

  private void run(IndexJob job) {
    IndexBatch batch = job.getBatch();
    boolean ok = false;
    try {
      if (batch != null && batch.jobStarted()) this.listener.startBatch(batch);
      this.listener.startJob(job);
      Index index = job.getIndex();
      if (job.isClearJob()) {
        index.deleteAll();
      } else {
        Content content = this.fetcher.getContent(job);
        if (content == null) throw new IndexException("No content found for " + job.getContentType() + " " + job.getContentID());
        if (content.isDeleted()) {
          index.update(content.getDeleteRule(), List.of());
        } else {
          List<FlintDocument> docs = contentToDocuments(index, content, job.getParameters());
          if (docs.isEmpty()) this.listener.warn(job, "No document produced for content " + job.getContentID());
          Collection<FlintField> extra = index.getFields(content);
          for (FlintDocument doc : docs) {
            for (FlintField field : extra) doc.removeFields(field.name());
            for (FlintField field : extra) doc.add(field);
          }
          index.update(content.getDeleteRule(), docs);
          Catalog catalog = Catalogs.getOrCreateCatalog(index.getCatalog());
          for (FlintDocument doc : docs) {
            for (FlintField field : doc.fields()) catalog.addFieldType(field);
          }
        }
      }
      ok = true;
    } catch (IndexException ex) {
      this.listener.error(job, ex.getMessage(), ex);
    } catch (RuntimeException ex) {
      this.listener.error(job, "Failed to index " + job.getContentID() + ": " + ex, ex);
    } finally {
      job.setSuccessful(ok);
      synchronized (this) {
        this.running.remove(job);
        notifyAll();
      }
      scheduleCommit(job.getIndex());
      this.listener.endJob(job);
      if (batch != null && batch.jobDone()) this.listener.endBatch(batch);
    }
  }

  private void scheduleCommit(Index index) {
    if (!this.toCommit.add(index)) return;
    try {
      this.committer.schedule(() -> {
        this.toCommit.remove(index);
        index.commit();
      }, this.debounceDelay, TimeUnit.MILLISECONDS);
    } catch (RuntimeException ex) {
      this.toCommit.remove(index);
      index.commit();
    }
  }

  // Translation
  // ----------------------------------------------------------------------------------------------

  /** Translates the content and transforms it with the index's stylesheet for its type and media type. */
  private void transform(Index index, Content content, @Nullable Map<String, String> params, Result result)
      throws IndexException {
    String mediaType = content.getMediaType();
    if (mediaType == null) throw new IndexException("No media type for content " + content.getContentID());
    Templates templates = index.getTemplates(content.getContentType(), mediaType);
    if (templates == null) throw new IndexException("No iXML stylesheet for " + content.getContentType() + " " + mediaType);
    ContentTranslatorFactory factory = this.factories.get(mediaType);
    ContentTranslator translator = factory == null ? null : factory.createTranslator(mediaType);
    if (translator == null) translator = this.defaultTranslator;
    if (translator == null) throw new IndexException("No translator for media type " + mediaType);
    try (Reader source = translator.translate(content)) {
      if (source == null) throw new IndexException("No XML for content " + content.getContentID());
      Transformer transformer = templates.newTransformer();
      setParameters(transformer, index.getParameters(content));
      if (params != null) setParameters(transformer, params);
      transformer.transform(new StreamSource(source), result);
    } catch (TransformerException ex) {
      throw new IndexException("Failed to transform content " + content.getContentID() + " into iXML: "
          + ex.getMessageAndLocation(), ex);
    } catch (IOException ex) {
      throw new IndexException("Failed to read content " + content.getContentID(), ex);
    }
  }

  private static void setParameters(Transformer transformer, Map<String, String> params) {
    for (Map.Entry<String, String> p : params.entrySet()) {
      if (p.getKey() != null && p.getValue() != null) transformer.setParameter(p.getKey(), p.getValue());
    }
  }

  /** Reads the iXML: a {@code <documents>} root with {@code <document>} children, or one {@code <document>}. */
  private static List<FlintDocument> toDocuments(Node result, String catalog) {
    List<FlintDocument> docs = new ArrayList<>();
    Node root = result.getNodeType() == Node.DOCUMENT_NODE ? ((Document) result).getDocumentElement() : result;
    if (root == null) return docs;
    List<Element> elements = new ArrayList<>();
    if ("document".equals(root.getNodeName())) elements.add((Element) root);
    else {
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element e && "document".equals(e.getNodeName())) elements.add(e);
      }
    }
    for (Element e : elements) {
      FlintDocument doc = new FlintDocument();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element f && "field".equals(f.getNodeName()) && !f.getAttribute("name").isEmpty()) {
          doc.add(toField(f, catalog));
        }
      }
      docs.add(doc);
    }
    return docs;
  }

  private static FlintField toField(Element f, String catalog) {
    String dateFormat = f.getAttribute("date-format");
    FlintField.Resolution resolution = LuceneUtils.toEnum(FlintField.Resolution.class, f.getAttribute("date-resolution"));
    return new FlintField(catalog).name(f.getAttribute("name")).value(f.getTextContent())
        .tokenize(!"false".equals(f.getAttribute("tokenize")))
        .store(!"false".equals(f.getAttribute("store")))
        .numeric(LuceneUtils.toEnum(FlintField.NumericType.class, f.getAttribute("numeric-type")))
        .docValues(LuceneUtils.toEnum(FlintField.DocValuesType.class, f.getAttribute("doc-values")))
        .dateFormat(dateFormat.isEmpty() ? null : dateFormat)
        .resolution(resolution == null && !dateFormat.isEmpty() ? FlintField.Resolution.MILLISECOND : resolution);
  }
}
