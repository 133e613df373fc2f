/*
 * Rebuilds the Content to index from an IndexJob's content ID and type, reversing the IDs
 * IndexUtils builds. Comment and task IDs yield an xlink id; other IDs yield a uriid and an
 * optional release id. An ID starting with true- selects the delete form, and the index ID, parsed
 * as a number, supplies the group id.
 */
package com.obvavik.search.flint;

import com.obvavik.search.url.URLsIndex;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentFetcher;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.IndexJob;

public final class PSContentFetcher implements ContentFetcher {
  
  @Override
  public @Nullable Content getContent(IndexJob job) {
    Index index = job.getIndex();
    String contentID = job.getContentID();
    ContentType contentType = job.getContentType();
    // The help index is checked first, so its jobs get help content whatever their type.
    if ("help".equals(index.getIndexID()))
      return new PSHelpContent(contentID);
    else if (contentType == PSContentType.COMMENT) {
      Long id = IndexUtils.getCommentContentID(contentID);
      if (IndexUtils.isContentDeleted(contentID))
        return XLinkContent.deleteXLinkContent(id, false);
      else
        return new XLinkContent(id, Long.parseLong(index.getIndexID()), false);
    } else if (contentType == PSContentType.TASK) {
      Long id = IndexUtils.getCommentContentID(contentID);
      if (IndexUtils.isContentDeleted(contentID))
        return XLinkContent.deleteXLinkContent(id, true);
      else
        return new XLinkContent(id, Long.parseLong(index.getIndexID()), true);
    } else {
      // false-17-5 gives [17, 5]; false-17 gives [17, null].
      Long[] ids = IndexUtils.getURIContentIDs(contentID);
      if (contentType == PSContentType.FOLDER) {
        return new FolderContent(ids[0], Long.parseLong(index.getIndexID()));
      } else if (contentType == PSContentType.URL) {
        if (IndexUtils.isContentDeleted(contentID))
          return URLContent.deleteURLContent(ids[0], ids[1]);
        else {
          // A URLsIndex is not a group index, so no group id is parsed from it.
          Long gpid = index instanceof URLsIndex ? null : Long.parseLong(index.getIndexID());
          return new URLContent(ids[0], gpid, ids[1], true);
        }
      } else if (contentType == PSContentType.DOCUMENT) {
        if (IndexUtils.isContentDeleted(contentID))
          return DocumentContent.deleteDocumentContent(ids[0], ids[1]);
        else
          return new DocumentContent(ids[0], Long.parseLong(index.getIndexID()), ids[1], job);
      }
    }
    return null;
  }

}
