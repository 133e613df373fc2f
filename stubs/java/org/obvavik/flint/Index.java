// Stand-in for org.obvavik.flint.Index (the maker's library): an index, its catalog and its iXML stylesheets.
package org.obvavik.flint;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;

/**
 * An index. Holds the compiled iXML stylesheets per content type and media type;
 * the writing is done by the subclass (LuceneIndex) for the index manager.
 */
public abstract class Index {

  private final String id;

  private final Map<String, Templates> templates = new ConcurrentHashMap<>();

  /** Creates an index with the given id. */
  protected Index(String id) {
    this.id = id;
  }

  /** @return the id given to the constructor. */
  public String getIndexID() {
    return this.id;
  }

  /** @return the I/O state of the index. */
  public abstract IndexIO getIndexIO();

  /** @return the name of the catalog of this index (its id unless overridden). */
  public String getCatalog() {
    return this.id;
  }

  /** Commits and releases the writer and readers; the index reopens on its next use. */
  public abstract void close();

  /** @return the XSLT parameters for the iXML transform of this content (none unless overridden). */
  public Map<String, String> getParameters(Content content) {
    return Collections.emptyMap();
  }

  /** @return the fields added to every document built for this content (none unless overridden). */
  public Collection<FlintField> getFields(Content content) {
    return Collections.emptyList();
  }

  /** @return the stylesheet set for this content type and media type, null if none. */
  public @Nullable Templates getTemplates(ContentType type, String mediaType) {
    return this.templates.get(type + " " + mediaType);
  }

  /**
   * Compiles and caches the stylesheet for this content type and media type.
   *
   * @param xslt a stylesheet file, or a folder holding {@code index.xsl}
   */
  public void setTemplates(ContentType type, String mediaType, URI xslt) throws TransformerException {
    String location = xslt.toString();
    if ("file".equals(xslt.getScheme()) && new File(xslt).isDirectory()) {
      location = new File(new File(xslt), "index.xsl").toURI().toString();
    }
    Templates compiled = TransformerFactory.newInstance().newTemplates(new StreamSource(location));
    this.templates.put(type + " " + mediaType, compiled);
  }

  /** Deletes the documents selected by the rule (if any), then adds the documents, as one update. */
  protected abstract void update(@Nullable DeleteRule rule, List<FlintDocument> documents) throws IndexException;

  /** Deletes every document. */
  protected abstract void deleteAll() throws IndexException;

  /** Commits pending changes, if the index is open. */
  protected abstract void commit();
}
