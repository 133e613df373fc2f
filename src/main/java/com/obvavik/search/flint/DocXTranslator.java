/*
 * Turns DocX content into an XML reader for indexing. Deleted content yields null. A file is
 * opened as a zip and its main document entry is passed to XMLTranslator; content with no file is
 * read from its source stream instead. An oversized entry yields a placeholder element, and any
 * failure is logged and returned as an error element rather than thrown.
 */
package com.obvavik.search.flint;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates DocX files by translating their main document XML.
 */
public final class DocXTranslator implements ContentTranslator {

  /**
   * Flint Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocXTranslator.class);

  /**
   * Document path in the DocX file.
   */
  private static final String DOCUMENT_PATH = "word/document.xml";

  /**
   * Fallback document path in the DocX file.
   */
  private static final String FALLBACK_DOCUMENT_PATH = "document.xml";

  @Override
  public @Nullable Reader translate(Content content) throws IndexException {
    if (content.isDeleted()) return null;
    File f = content.getFile();
    try {
      XMLTranslator xmlTranslator = new XMLTranslator();
      if (f != null) {
        // first try to index the DocX as an XML
        try (ZipFile zip = new ZipFile(f)) {
          ZipEntry doc = zip.getEntry(DOCUMENT_PATH);
          if (doc == null) {
            // When word/document.xml is absent, the document.xml entry at the zip root is tried.
            doc = zip.getEntry(FALLBACK_DOCUMENT_PATH);
          }
          if (doc == null) {
            // The catch below turns this exception into an error element, so the caller never sees
            // it.
            throw new IndexException("Failed to index DocX document as word/document.xml or document.xml cannot be found.", new IllegalArgumentException());
          }
          // Ignore large files
          int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
          // ZipEntry.getSize returns -1 when the size is unknown, and -1 passes this check.
          if (doc.getSize() <= maxSize) {
            InputStream stream = zip.getInputStream(doc);
            return xmlTranslator.translate(stream);
          }
          return new StringReader("<content source=\"file\" />");
        }
      } else {
        // no file, read from the content source
        InputStream stream = content.getSource();
        // This path has no size check, unlike the file path.
        return xmlTranslator.translate(stream);
      }
    } catch (Throwable te) {
      // The message is escaped so it can sit inside the error element; a null message gets generic
      // text.
      String details = te.getMessage() == null? "Unknown error while reading DocX content" : XMLUtils.escapeText(te.getMessage());
      LOGGER.warn("Could not index the metadata in URI '{}'" + (f != null? " ("+f.getName()+")" : ""), content.getContentID(), te);
      return new StringReader("<error>"+details+"</error>");
    }
  }

}
