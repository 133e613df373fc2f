package com.obvavik.search;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;

/**
 *  This service returns the Lucene Document object as XML.
 *
 * <h3>Parameters</h3>
 * <ul>
 * <li> xl -- the ID of the XLink (required) </li>
 * </ul>
 *
 * <h3>Optional parameters</h3>
 * <ul>
 * <li> index= true|false -- if true, indexes the single comment (true by default)</li>
 * <li> translate= true|false -- if true the comment is put through the translator and returns the
 * resulting XML; combining translate and index will just return index </li>
 * </ul>
 *
 */
@Requires(database = true, group = true)
public final class IndexXLink implements Generator, SingleCheck {

  @Override
  public @ContentPermission(EditXLinkCheck.class) PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A missing or unknown xl parameter yields ForbiddenCheck, so process can assume the XLink
    // exists.
    XLink xlink = loadXLink(req);
    if (xlink == null) return new ForbiddenCheck();
    return new EditXLinkCheck(URIRule.getURIByXLink(xlink), xlink);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    assert group != null;
    XLink xl = loadXLink(req);
    // Non-null because the permission check already rejected a missing XLink.
    assert xl != null;

    IndexMaster master = IndexMaster.getInstance();
    boolean index = "true".equals(req.getParameter(StandardParameters.index, "true"));
    boolean translate = "true".equals(req.getParameter(StandardParameters.translate, "false"));
    // astask defaults to false and is passed to both the translate and the raw output.
    boolean astask = "true".equals(req.getParameter(StandardParameters.astask, "false"));

    if (!index) {
      try {
        StringWriter sw = new StringWriter();
        if (translate) {
          master.translateXLink(req.getDatabase(), xl, astask, group, req.getParameters(), sw);
        } else {
          master.process(xl, astask, group, sw);
        }
        // Remove XML headers if any and write response
        String xml = sw.toString();
        // Same header stripping as for URIs: the declaration first, then a DOCTYPE that may follow
        // whitespace.
        if (xml.startsWith("<?xml ")) {
          xml = xml.substring(xml.indexOf('>') + 1);
        }
        if (xml.trim().startsWith("<!DOCTYPE ")) {
          xml = xml.substring(xml.indexOf('>') + 1);
        }
        res.getXMLWriter().writeXML(xml);
      } catch (IndexException ex) {
        req.getLogger(this).error("Failed to translate xlink {}", xl.getId());
        req.getLogger(this).error("Error is:", ex);
        throw new IOException(ex);
      }
    } else {
      // Only the request's group is indexed for this comment.
      master.indexUrgent(req.getDatabase(), xl, Collections.singleton(req.getGroup()).iterator(), new PSRequester("Indexing single XLink " + xl.getId()));
      res.getXMLWriter().emptyElement("indexed");
    }
  }

  private @Nullable XLink loadXLink(GeneratorRequest req) throws DatabaseException{
    // -1 is used when xl is absent.
    long id = req.getParameter(StandardParameters.xl, -1L);
    return DatabaseQuery.getXLinkById(req.getDatabase(), id);
  }
}
