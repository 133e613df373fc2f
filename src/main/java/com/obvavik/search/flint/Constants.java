package com.obvavik.search.flint;

import java.util.List;

/**
 * Constants used for indexing: MIME types, index field names and pstypes.
 */
public final class Constants {

  /**
   * This class holds only static values, and the private constructor prevents instances.
   * DeleteRules matches these exact pstype strings against indexed fields, so renaming one changes
   * which entries delete rules reach.
   */
  private Constants() {
  }

  /** MIME types acceptable for XML translator. */
  static final List<String> XML_MIME_TYPES = List.of("text/xml", "application/xml", "application/xhtml+xml");

  /** The MIME type for ObvaVik URLs. */
  static final String URL_MIME_TYPE = "application/vnd.obvavik.url+xml";

  /** The MIME type for ObvaVik comments. */
  static final String COMMENT_MIME_TYPE = "application/vnd.obvavik.comment+xml";

  /** The MIME type for ObvaVik tasks. */
  static final String TASK_MIME_TYPE = "application/vnd.obvavik.task+xml";

  /** The MIME type for folders. */
  static final String FOLDER_MIME_TYPE = "application/vnd.obvavik.folder";

  /** The MIME type of a directory. */
  static final String DIRECTORY_MEDIA_TYPE = "text/directory";

  /** Fallback MIME type resource key. */
  static final String FALLBACK_MIME_TYPE = "FALLBACK";

  /** The name of the index field containing the URI ID. */
  public static final String PSID_FIELD_NAME = "psid";

  /** The name of the index field containing the (base) ObvaVik type. */
  public static final String PSTYPE_FIELD_NAME = "pstype";

  /** The name of the index field containing the ObvaVik version ID. */
  public static final String PSVERSIONID_FIELD_NAME = "psversionid";

  /** The valid pstypes for documents. */
  public static final List<String> DOCUMENT_PSTYPES = List.of("document", "fragment", "document-child");

  /** The valid pstypes for comments. */
  public static final List<String> COMMENT_PSTYPES = List.of("comment", "comment-child");

  /** The valid pstypes for tasks. */
  public static final List<String> TASK_PSTYPES = List.of("task", "task-child");

  /** The pstype for urls. */
  public static final String URL_PSTYPE = "url";

  /** The pstype for folders. */
  public static final String FOLDER_PSTYPE = "folder";

  /** The pstype assigned to indexed document releases. */
  public static final String DOCUMENT_VERSION_PSTYPE = "documentversion";

  /** The pstype assigned to indexed URL releases. */
  public static final String URL_VERSION_PSTYPE = "urlversion";
}
