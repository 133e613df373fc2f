// Stand-in for com.obvavik.base.document.DocumentContentResolver (the server's framework): the content of a URI, from the data.
package com.obvavik.base.document;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Resolves the content of a document, folder or URL from the data.
 *
 * <p>A PSML document is its stored file with a {@code <documentinfo>} made from the URI. In PSML format, any other
 * document, a folder or a URL is {@code <document level="metadata">} with that {@code <documentinfo>}; otherwise
 * another document is the bytes of its stored file (folders and URLs are always the metadata document).
 * The data keep only the current content of a document; transclusions are left as stored.
 */
public final class DocumentContentResolver {

  private final Long uriId;
  private final @Nullable String groupName;
  private boolean psml = false;
  private @Nullable Long releaseId;

  /**
   * @param uriId     the ID of the URI
   * @param groupName the group the URI is resolved in, null for none (URLs)
   */
  public DocumentContentResolver(Long uriId, @Nullable String groupName) {
    this.uriId = uriId;
    this.groupName = groupName;
  }

  /** @param psml whether to resolve the content as PSML */
  public void setPSMLFormat(boolean psml) {
    this.psml = psml;
  }

  /** @param releaseId the version to resolve (it must be one of the document's), null for the current one */
  public void setReleaseId(@Nullable Long releaseId) {
    this.releaseId = releaseId;
  }

  /**
   * Sets the user whose permissions apply to transclusions; transclusions are left as stored.
   *
   * @param user the user
   */
  public void setTransclude(UserDetails user) {
    // transclusions are not resolved by the stand-in
  }

  /**
   * @param db the database
   * @return the content, UTF-8 for XML
   * @throws URIException if the URI, its group, version or stored file cannot be found
   * @throws DatabaseException if a query failed
   * @throws IOException if the stored file cannot be read
   */
  public InputStream getContent(Database db) throws URIException, DatabaseException, IOException {
    URI uri = DatabaseQuery.getURIById(db, this.uriId);
    if (uri == null) throw new URIException("URI " + this.uriId + " not found");
    if (this.groupName != null && !URIRule.belongsToGroup(db, this.uriId, this.groupName))
      throw new URIException("URI " + this.uriId + " is not in group " + this.groupName);
    if (this.releaseId != null && URIRule.getReleasesForURI(db, uri).stream().noneMatch(x -> x.getId().equals(this.releaseId)))
      throw new URIException("Version " + this.releaseId + " of URI " + this.uriId + " not found");
    File file = uri.getFile();
    try {
      if (file == null || (this.psml && !URIRule.isPSML(uri))) return serialize(metadata(uri, version(db)));
      if (!file.isFile()) throw new URIException("No stored file for URI " + this.uriId);
      if (!URIRule.isPSML(uri)) return new FileInputStream(file);
      Document doc = builder().parse(file);
      Element root = doc.getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; ) {
        Node next = n.getNextSibling();
        if ("documentinfo".equals(n.getNodeName())) root.removeChild(n);
        n = next;
      }
      root.insertBefore(documentInfo(doc, uri, version(db)), root.getFirstChild());
      return serialize(doc);
    } catch (SAXException ex) {
      throw new URIException("Invalid PSML for URI " + this.uriId + ": " + ex.getMessage(), ex);
    }
  }

  /** @return the version resolved, null for the current content */
  private @Nullable XLink version(Database db) throws DatabaseException {
    return this.releaseId == null ? null : DatabaseQuery.getXLinkById(db, this.releaseId);
  }

  private static Document metadata(URI uri, @Nullable XLink version) {
    Document doc = builder().newDocument();
    Element root = doc.createElement("document");
    root.setAttribute("level", "metadata");
    if (uri.getDocumentType() != null) root.setAttribute("type", uri.getDocumentType());
    root.appendChild(documentInfo(doc, uri, version));
    doc.appendChild(root);
    return doc;
  }

  private static Element documentInfo(Document doc, URI uri, @Nullable XLink version) {
    Element info = doc.createElement("documentinfo");
    Element u = doc.createElement("uri");
    u.setAttribute("id", uri.getId().toString());
    u.setAttribute("title", uri.getTitle());
    if (uri.getDocID() != null) u.setAttribute("docid", uri.getDocID());
    u.setAttribute("mediatype", uri.getType());
    u.setAttribute("path", uri.getDecodedPath());
    if (uri.getSize() != null) u.setAttribute("size", uri.getSize().toString());
    if (uri.isExternal()) u.setAttribute("scheme", uri.getScheme());
    if (uri.isExternal()) u.setAttribute("host", uri.getHost().getName());
    u.setAttribute("created", ISO8601.DATETIME.format(uri.getDateCreated().getTime()));
    u.setAttribute("modified", ISO8601.DATETIME.format(uri.getDateModified().getTime()));
    child(u, "displaytitle", uri.getTitle());
    child(u, "description", uri.getDescription());
    child(u, "labels", uri.getLabels());
    info.appendChild(u);
    if (version != null) {
      Element v = doc.createElement("version");
      v.setAttribute("id", version.getId().toString());
      v.setAttribute("name", version.getVersionName());
      info.appendChild(v);
    }
    return info;
  }

  private static void child(Element parent, String name, @Nullable String text) {
    if (text == null) return;
    Element e = parent.getOwnerDocument().createElement(name);
    e.setTextContent(text);
    parent.appendChild(e);
  }

  private static DocumentBuilder builder() {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static InputStream serialize(Document doc) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      t.transform(new DOMSource(doc), new StreamResult(out));
      return new ByteArrayInputStream(out.toByteArray());
    } catch (TransformerException ex) {
      throw new IOException("Unable to serialize XML: " + ex.getMessage(), ex);
    }
  }
}
