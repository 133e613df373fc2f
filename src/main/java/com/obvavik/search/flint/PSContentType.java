/*
 * Content kinds that select which Content class the fetcher builds.
 */
package com.obvavik.search.flint;

import org.obvavik.flint.content.ContentType;

public enum PSContentType implements ContentType {
  COMMENT, TASK, DOCUMENT, URL, FOLDER;

}
