// Stand-in for org.obvavik.flint.catalog.Catalogs (the maker's library): registry and persistence of catalogs.
package org.obvavik.flint.catalog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** The catalogs by name, saved as {@code <root>/<name>-catalog.xml}. */
public final class Catalogs {

  private static final Logger LOGGER = LoggerFactory.getLogger(Catalogs.class);

  private static final Map<String, Catalog> CATALOGS = new ConcurrentHashMap<>();

  private static volatile @Nullable File root;

  private Catalogs() {
  }

  /** Sets the directory where catalogs are saved and loaded from. */
  public static void setRoot(File dir) {
    root = dir;
  }

  /** @return the catalog with that name (loaded from the root if saved there), null if unknown. */
  public static @Nullable Catalog getCatalog(@Nullable String name) {
    if (name == null) return null;
    Catalog catalog = CATALOGS.get(name);
    if (catalog != null) return catalog;
    File file = file(name);
    if (file == null || !file.isFile()) return null;
    try (InputStream in = Files.newInputStream(file.toPath())) {
      catalog = loadCatalog(name, in);
    } catch (IOException ex) {
      LOGGER.error("Failed to load catalog {} from {}", name, file, ex);
      return null;
    }
    Catalog other = catalog == null ? null : CATALOGS.putIfAbsent(name, catalog);
    return other != null ? other : catalog;
  }

  /** @return the catalog with that name, created empty if unknown. */
  public static Catalog getOrCreateCatalog(String name) {
    Catalog catalog = getCatalog(name);
    return catalog != null ? catalog : CATALOGS.computeIfAbsent(name, Catalog::new);
  }

  /** Saves the catalog with that name under the root; nothing if unknown or no root. */
  public static void save(@Nullable String name) {
    Catalog catalog = name == null ? null : CATALOGS.get(name);
    File file = name == null ? null : file(name);
    if (catalog == null || file == null) return;
    try {
      Files.createDirectories(file.getParentFile().toPath());
      try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
        catalog.toXML(new XMLWriterImpl(out));
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to save catalog {} to {}", name, file, ex);
    }
  }

  /** Saves every catalog in use. */
  public static void saveAll() {
    for (String name : CATALOGS.keySet()) {
      save(name);
    }
  }

  /**
   * Reads a catalog written by {@link Catalog#toXML}; the catalog is not registered.
   *
   * @return the catalog, null if there is no stream
   */
  public static @Nullable Catalog loadCatalog(String name, @Nullable InputStream in) throws IOException {
    if (in == null) return null;
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Invalid catalog " + name + ": " + ex.getMessage(), ex);
    }
    Catalog catalog = new Catalog(name);
    NodeList fields = root.getElementsByTagName("field");
    for (int i = 0; i < fields.getLength(); i++) {
      Element f = (Element) fields.item(i);
      if (f.getAttribute("name").isEmpty()) continue;
      catalog.addFieldType(new FlintField(name).name(f.getAttribute("name"))
          .tokenize(!"false".equals(f.getAttribute("tokenized")))
          .store(!"false".equals(f.getAttribute("stored")))
          .numeric(LuceneUtils.toEnum(FlintField.NumericType.class, f.getAttribute("numeric-type")))
          .docValues(LuceneUtils.toEnum(FlintField.DocValuesType.class, f.getAttribute("doc-values")))
          .dateFormat(f.getAttribute("date-format").isEmpty() ? null : f.getAttribute("date-format"))
          .resolution(LuceneUtils.toEnum(FlintField.Resolution.class, f.getAttribute("date-resolution"))));
    }
    return catalog;
  }

  private static @Nullable File file(String name) {
    File dir = root;
    return dir == null ? null : new File(dir, name + "-catalog.xml");
  }
}
