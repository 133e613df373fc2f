/*
 * Turns indexed content into a Reader over XML. The content's bytes come from its file or, without
 * a file, from its source stream; they are read fully, decoded with a charset detected for XML,
 * wrapped in a content element and then checked for well-formedness. translate(Content) drives
 * this path through translate(InputStream) and validate, and it turns files over the size limit
 * and failures at any step into small XML documents instead of exceptions. Deleted content gives
 * null.
 */
package com.obvavik.search.flint;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An XML translator.
 *
 * <p>This class just copies the content without much processing.
 *
 * <p>It will try to detect the right encoding.
 *
 */
public final class XMLTranslator implements ContentTranslator {

  private static final Logger LOGGER = LoggerFactory.getLogger(XMLTranslator.class);

  /**
   * Used both as the read chunk size and as the starting capacity of the byte buffer.
   */
  private static final int BUF_SIZE = 2048;

  @Override
  public @Nullable Reader translate(Content content) throws IndexException {
    if (content.isDeleted()) return null;
    File file = content.getFile();

    try {
      InputStream stream;
      if (file != null) {
        // Compared against file.length(), so the limit is in bytes; the PSTranslatorFactory
        // constant is used when the setting is absent.
        int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
        if (file.length() > maxSize) {
          // A file over the limit is never opened and still yields a well-formed content element,
          // only without a body.
          return new StringReader("<content source=\"file\" />");
        }
        stream = new FileInputStream(file);
      } else {
        stream = content.getSource();
      }

      // The file name is passed only for log messages.
      return validate(translate(stream), content.getContentID(), file == null ? null : file.getName());
    } catch (Throwable te) {
      LOGGER.warn("Could not index the metadata in URI '{}'" + (file != null ? " ("+file.getName()+")" : ""), content.getContentID(), te);
      // The message is escaped so that the error element stays well-formed; a null message gets a
      // fixed text instead.
      return new StringReader("<error>"+((te.getMessage() == null)?"Unknown error while reading XML content":XMLUtils.escapeText(te.getMessage()))+"</error>");
    }
  }

  /**
   * Buffers the whole stream in memory and closes it even when a read fails. For example, a
   * 5000-byte stream arrives as reads of 2048, 2048 and 904 bytes.
   */
  public Reader translate(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(BUF_SIZE);
    try {

      byte[] tmp = new byte[BUF_SIZE];
      while (true) {
        int r = stream.read(tmp);
        if (r == -1) break;
        out.write(tmp, 0, r);
      }
    } finally {
      stream.close();
    }

    ByteBuffer bbuf = ByteBuffer.wrap(out.toByteArray());
    CharBuffer cbuf = CharsetDetector.decodeXML(bbuf);

    return new WrappingReader(new CharBufferBackedReader(cbuf),
        "<content source=\"file\">", "</content>", true);
  }

  /**
   * Drains the reader into a String and re-encodes it as UTF-8 for the well-formedness check.
   * Invalid content is replaced by an errors element with one error child per reported message, so
   * malformed XML is never passed on.
   */
  public Reader validate(Reader reader, String contentid, String filename) {
    try {
      String content = IOUtils.toString(reader);
      List<String> errors = XMLHelpers.validateWellFormednessReturnErrors(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
      if (!errors.isEmpty()) {
        LOGGER.warn("Invalid XML content for URI '{}' ({})", contentid, filename);
        XMLStringWriter errorsXML = new XMLStringWriter(XML.NamespaceAware.No);
        errorsXML.openElement("errors");
        errorsXML.attribute("reason", "Invalid content XML");
        for (String err : errors) {
          errorsXML.element("error", err);
        }
        errorsXML.closeElement();
        return new StringReader(errorsXML.toString());
      } else {
        return new StringReader(content);
      }
    } catch (Throwable ex) {
      LOGGER.warn("Invalid XML content for URI '{}' ({})", contentid, filename, ex);
      return new StringReader("<error>Invalid XML content: "+XMLUtils.escapeText(ex.getMessage())+"</error>");
    }
  }

  /**
   * Reader over a CharBuffer; close drops the buffer, so any later read throws IOException.
   */
  static class CharBufferBackedReader extends Reader {
    private CharBuffer buf;

    CharBufferBackedReader(CharBuffer buf) {
      this.buf = buf;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      if (buf == null) throw new IOException("The stream has been closed.");

      if (!buf.hasRemaining()) return -1;

      // Reads no more than remains. For example, a request for 100 chars with 40 left copies 40
      // and returns 40.
      len = Math.min(len, buf.remaining());
      buf.get(cbuf, off, len);
      return len;
    }

    @Override
    public void close()  {
      buf = null;
    }
  }
}
