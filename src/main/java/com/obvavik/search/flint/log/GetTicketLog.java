package com.obvavik.search.flint.log;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Get all information related to a given ticket.
 *
 *
 */
@Requires(parameters="ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  /**
   * allgroups=true needs system admin permission. Otherwise the user needs edit permission on the
   * request's group.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // If all groups specified but user doesn't have allgroups permission, refuse request
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
      return new AdminSystemCheck();
    }
    // Only return results about the group the user can edit
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    boolean allgroups           = "true".equals(req.getParameter(StandardParameters.allgroups));
    String ticket               = req.getParameter(StandardParameters.ticket);
    String date                 = req.getParameter(StandardParameters.date);
    // Both flags default to true. A page or pagesize of -1 means it was not given.
    boolean singleDay           = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo         = req.getParameter(StandardParameters.include_info, true);
    // An empty parameter splits into one empty string, which is skipped below.
    String[] includeTypes       = req.getParameter(StandardParameters.include_types, "").split(",");
    long page                   = req.getParameter(StandardParameters.page, -1L);
    long pagesize               = req.getParameter(StandardParameters.pagesize, -1L);

    try {
      IndexMaster master = IndexMaster.getInstance();
      IndexListener listener = master.getListener();
      // With any other listener type the response stays empty.
      if (listener instanceof PSIndexListener) {
        PSIndexListener indexLogger = (PSIndexListener) listener;
        // @Requires makes the ticket parameter mandatory. A group ID is passed to the log only
        // when allgroups is off and the request has a group.
        assert ticket != null;
        // Get the group from the request
        Group group = req.getGroup();
        // We create a TicketLog from that index logger
        TicketLog log = new TicketLog(indexLogger, ticket, !allgroups && group != null ? group.getId() : null, null);
        // Set whether we include the info Events
        if (!includeInfo) {
          log.addExcludeType("INFO");
        }
        // If the user requested specific types (including empty ones, those will be ignored)
        for (String type : includeTypes) {
          if (!type.isEmpty()) {
            log.addIncludeType(type);
          }
        }
        // Search for multiple days or only one day
        log.setMultipleDays(!singleDay);
        // When looking on one days only get all events whether a previous date had events or not
        log.serSingleDayContinueAfterNoEventsFound(true);
        // Paginate if asked
        if (page > 0 || pagesize > 0) {
          // Pagination applies when either value is positive, so the other may still be -1. The
          // casts drop any bits beyond int range.
          log.setPagination((int)page, (int)pagesize);
        }
        // A missing date, or "today", leaves the log's own default date.
        if (date != null && !"today".equals(date)) {
          log.setDate(date);
        }
        // Generate the result
        XMLWriter xml = res.getXMLWriter();
        log.toXML(xml);
        xml.flush();
      }
    } catch (ParseException ex) {
      // Only setDate throws ParseException here, so this is reported as a bad request that echoes
      // the raw date.
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }
}
