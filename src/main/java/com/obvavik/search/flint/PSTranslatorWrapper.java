/*
 * Turns a piece of Flint content into a Reader of XML framed in an index-data element that carries
 * the media type. Deleted content gives only a deleted marker. For document, URL and comment
 * content, extra XML taken from the content is added before or after the body. The body comes from
 * the inner translator if there is one, or else from the content's stream or file.
 */
package com.obvavik.search.flint;

import com.obvavik.base.util.WrappingReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;

/**
 * A wrapper for content "translators".
 *
 */
public final class PSTranslatorWrapper implements ContentTranslator {

  /**
   * The mediatype
   */
  private final @Nullable String mediatype;

  /**
   * The wrapped translator
   */
  private final @Nullable ContentTranslator translator;

  /**
   * With no inner translator, the body is read straight from the content.
   */
  public PSTranslatorWrapper(@Nullable String mediatype) {
    this(mediatype, null);
  }

  public PSTranslatorWrapper(@Nullable String mediatype, @Nullable ContentTranslator translator) {
    this.mediatype = mediatype;
    this.translator = translator;
  }

  @Override
  public Reader translate(Content content) throws IndexException {
    // A null media type comes out as the text "null" in the attribute, through string
    // concatenation.
    String before = "<index-data mediatype=\"" + this.mediatype + "\">";
    String after = "</index-data>";
    // deleted documents don't have content, so just return the metadata
    if (content.isDeleted()) {
      // isDeleted may resolve the content first. When it is true, no source is read.
      return new StringReader(before+"<deleted/>"+after);
    }

    boolean loadContent = true;
    // some types need extra XML at the start
    if (content instanceof DocumentContent docContent) {
      // When a PSML URI is present it goes into the opening part, and with no inner translator the
      // body is skipped.
      String uri = docContent.getURIAsPSML();
      if (uri != null) {
        before += uri;
        loadContent = false;
      }
      // and some at the end
      String extras = "";
      String workflow = docContent.getWorkflowXML();
      if (workflow != null) {
        extras = workflow;
      }
      String publications = docContent.getPublicationsXML();
      if (publications != null) {
        extras += publications;
      }
      // The order is workflow XML, then publications, then the closing tag.
      after = extras + after;

    } else if (content instanceof URLContent urlContent) {
      String extra = urlContent.getExtraXML();
      if (extra != null) {
        after = extra + after;
      }

    } else if (content instanceof XLinkContent xlinkContent) {
      String publications = xlinkContent.getPublicationsXML();
      if (publications != null) {
        after = publications + after;
      }
    }
    try {
      Reader reader = getReader(content, this.translator, loadContent);
      return new WrappingReader(reader, before, after);
    } catch (IOException ex) {
      throw new IndexException("Failed to read content", ex);
    }
  }

  /**
   * The order is the inner translator, then the source stream read as UTF-8, then the file. If
   * loading is off and there is no translator, it returns null.
   */
  private static @Nullable Reader getReader(Content content, @Nullable ContentTranslator translator, boolean loadContent) throws IndexException {
    if (translator != null) return translator.translate(content);
    if (loadContent) {
      InputStream in = content.getSource();
      if (in != null) return new InputStreamReader(in, StandardCharsets.UTF_8);
      try {
        return new FileReader(content.getFile());
      } catch (FileNotFoundException e) {
        throw new IndexException("File no longer available", e);
      }
    }
    return null;
  }

}
