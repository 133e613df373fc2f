package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.lucene.LuceneDeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Flint content that resolves to a help file.
 *
 */
public final class PSHelpContent implements Content {

  /**
   * Flint logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSHelpContent.class);

  /**
   * The root folder of help files.
   */
  public static final File CONTENT_ROOT = new File(Settings.getContextPath(), "weborganic/help");

  /**
   * The ID, which is the path of the file relative to the help folder.
   */
  private final String id;

  /**
   * Whether the content was resolved yet.
   */
  private boolean resolved = false;

  /**
   * The stream to provide.
   */
  private @Nullable InputStream contentStream = null;

  /**
   * The file to provide.
   */
  private @Nullable File contentFile = null;

  /**
   * Creates a new content based on the given ID.
   *
   * @param id The unique ID of the content.
   */
  public PSHelpContent(String id) {
    // The ID is both the path of the file under CONTENT_ROOT and the "psid" value matched by the
    // delete rule, so both must use the same form.
    this.id = id;
  }

  @Override
  public String getContentID() {
    return this.id;
  }

  public ContentType getContentType() {
    return PSContentType.DOCUMENT;
  }

  @Override
  public String getMediaType() {
    return "application/vnd.obvavik.psml+xml";
  }

  @Override
  public @Nullable File getFile() throws IndexException {
    // Resolution runs once, and later calls return whatever the first attempt left, which may be a
    // null stream after a logged failure.
    if (!this.resolved) resolve();
    return this.contentFile;
  }

  @Override
  public @Nullable InputStream getSource() throws IndexException {
    if (!this.resolved) resolve();
    return this.contentStream;
  }

  @Override
  public boolean isDeleted() {
    // Help content is never reported as deleted, so the translator always reads its source.
    return false;
  }

  public DeleteRule getDeleteRule() {
    return new LuceneDeleteRule("psid", this.id);
  }

  @Override
  public String toString() {
    return this.id;
  }

  // Internal methods
  // ----------------------------------------------------------------------------------------

  /**
   * Resolves the content.
   *
   * <p>When the method returns the <i>resolved</i> flag is set to <code>true</code> and if the
   * file could be opened, the stream is ready to be used.
   *
   * @throws IndexException If the content could not be resolved.
   */
  private void resolve() throws IndexException {
    // The flag is set in the finally block, so a failed attempt is not retried, and a missing file
    // raises IndexException only on the first call.
    if (this.resolved) return;
    try {
      // Looks for the file
      this.contentFile = new File(CONTENT_ROOT, this.id);
      // The opened stream is handed out by getSource and is not closed by this class.
      this.contentStream = new FileInputStream(this.contentFile);

    } catch (FileNotFoundException ex) {
      throw new IndexException("Failed to resolve help content from invalid file: "+this.id, ex);

    } catch (Throwable ex) {
      LOGGER.warn("Failed to resolve content", ex);

    } finally {
      this.resolved = true;
    }
  }

}
