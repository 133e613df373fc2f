/*
 * Writes a help-index element, behind an admin system check, that reports whether the help index
 * is disabled. When the index is enabled, the element also reports its last-used time and live
 * document count. IndexMaster returning null means disabled. A reader is borrowed only for the
 * count and then released.
 */
package com.obvavik.search.help;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the status of the help index.
 *
 * @see HelpIndex
 */
public final class GetHelpIndexStatus implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    HelpIndex index = IndexMaster.getInstance().getHelpIndex();
    boolean disabled = index == null;
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("help-index");
    xml.attribute("disabled", disabled? "true" : "false");
    try {
      if (!disabled) {
        xml.attribute("last-used", String.valueOf(index.getIndexIO().getLastTimeUsed()));
        // num docs
        IndexReader reader = null;
        try {
          reader = LuceneIndexQueries.grabReader(index);
          xml.attribute("docs", reader.numDocs());
        } finally {
          if (reader != null) LuceneIndexQueries.releaseQuietly(index, reader);
        }
      }
    } finally {
      // Closing in finally keeps the XML balanced even if reading the index throws.
      xml.closeElement();
    }
  }
}
