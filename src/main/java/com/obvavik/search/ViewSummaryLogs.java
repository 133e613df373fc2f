/*
 * Builds an XML summary of indexing logs for the request's group, or for all groups when
 * ignore_group is set, and the permission check follows that same scope. The summary is read from
 * the index master's listener and written inside an "indexing" element, while build or read
 * failures are logged rather than returned to the caller.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummaryBuilder;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.log.PSIndexListener;

import java.io.IOException;

import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;

/**
 * Returns a summary of the indexing logs.
 */
@Requires(database=true)
@Output(types={OutputType.XML})
public final class ViewSummaryLogs implements Generator, SingleCheck {

  // A whole-server summary needs system admin rights, while a single group's summary only needs
  // edit rights on that group.
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (req.getParameter(StandardParameters.ignore_group, false))
      return new AdminSystemCheck(req.getHttpServletRequest());
    else
      return new EditURICheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups = req.getParameter(StandardParameters.ignore_group, false);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("indexing");
    Logger logger = req.getLogger(this);

    try {

      IndexMaster master = IndexMaster.getInstance();
      IndexListener listener = master.getListener();
      // Only a PSIndexListener has logs the summary builder can read, so any other listener yields
      // an empty indexing element, which the finally block still closes.
      if (!(listener instanceof PSIndexListener)) return;

      // Summarise contents
      OverallSummaryBuilder summary = new OverallSummaryBuilder((PSIndexListener) listener);
      if (!allgroups && req.getGroup() != null)
        summary.setGroup(req.getGroup().getId());

      summary.build();
      summary.toXML(xml);

    } catch (XLogException ex) {
      logger.error("unable to generate log summary", ex);

    } catch (IOException ex) {
      if (allgroups)
        logger.error("Failed to load all logs", ex);
      else
        logger.error("Failed to load logs for {}", req.getGroup(), ex);

    } finally {
      // Closing here keeps the XML well formed after an early return or a logged failure.
      xml.closeElement(); // indexing
    }

    xml.flush();
  }

}
