package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;

/**
 *
 * <p>This service returns the Lucene Document object as XML.</p>
 *
 * <h3>Optional parameters</h3>
 * <ul>
 * <li> versionid=<versionid> </li>
 * <li> version=<date> </li>
 * <li> index= true|false -- if true, indexes the single file (true by default)</li>
 *  <li> translate= true|false -- if true the document is put through the translator and returns the
* resulting XML; combining translate and index outputs only index </li>
 * <li> publicationid=<string> -- used for translating while considering the publication and its metadata </li>
 *   <li> output = documents -- used to return a list of Documents to be used for indexing as gathered from the translator </li>
 * </ul>
 * @see IndexXLink
 *
 */

@Requires(database=true, uri=true, group= true)
public final class IndexURI implements Generator, SingleCheck {

  /**
   * Checks if the current user can view the URI in the group.
   *
   * @param req The generator request
   *
   * @return the corresponding permission check
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert group != null && uri != null;
    return new ViewURICheck(group, uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert group != null && uri != null;

    // Handle special case of external URIs
    boolean external  = URIs.isExternal(uri);
    // External URIs belong to no group and are indexed as URLs; no release is looked up for them.
    if (external) {
      group = null;
    }

    IndexMaster master = IndexMaster.getInstance();
    // index defaults to true, so translate and output only take effect when index=false is sent.
    boolean index    = "true".equals(req.getParameter(StandardParameters.index, "true"));
    boolean translate = "true".equals(req.getParameter(StandardParameters.translate, "false"));

    // Check publication ID
    Publication pub = null;
    // The publication is looked up by its ID and the URI's host, then passed to the release
    // lookup. A versionid of -1 means none was given.
    String publicationid = req.getParameter(StandardParameters.publicationid);
    if (!Strings.isEmpty(publicationid)) {
      pub = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
    }

    // Take versionid first, otherwise, use version
    Long releaseID = external? null: XLinkRule.getValidRelease(db, uri,
        req.getParameter(StandardParameters.versionid, -1L), req.getParameter(StandardParameters.version), pub);

    // Group data is included in the output only for administrators.
    boolean withGroups = MemberRule.isAdministrator(db, req.getAuthenticatedMember());

    if (!index) {
      try {
        StringWriter sw = new StringWriter();
        // Three modes: the raw indexed document, the translator's document list
        // (output=documents), or the translated XML.
        if (!translate) {
          master.process(group, uri, releaseID, withGroups, sw);
        } else if ("documents".equals(req.getParameter(StandardParameters.output))) {
          List<FlintDocument> docs = master.buildDocuments(db, group, uri, releaseID, withGroups, req.getParameters());
          XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
          xml.openElement("documents", true);
          for (FlintDocument doc : docs) {
            SearchResults.flintDocumentToXML(doc, 0, xml);
          }
          xml.closeElement();
          sw.append(xml.toString());
        } else {
          master.translate(db, group, uri, releaseID, withGroups, req.getParameters(), sw);
        }
        // Remove XML headers if any and write response
        String xml = sw.toString();
        // Removes a leading XML declaration and DOCTYPE so the text can be written into the
        // response. For example, "<?xml version="1.0"?><doc/>" becomes "<doc/>". The trim allows
        // whitespace left after the declaration.
        if (xml.startsWith("<?xml ")) {
          xml = xml.substring(xml.indexOf('>') + 1);
        }
        if (xml.trim().startsWith("<!DOCTYPE ")) {
          xml = xml.substring(xml.indexOf('>') + 1);
        }
        res.getXMLWriter().writeXML(xml);

      } catch (IndexException ex) {
        Logger logger = req.getLogger(IndexURI.class);
        logger.error("Failed to translate uri {}", uri.getId());
        logger.error("Error is:", ex);
        // Translation errors are logged with the URI ID and rethrown as IOException.
        throw new IOException(ex);
      }
    } else {
      if (external) {
        // An external URI that cannot be indexed as a URL is skipped, but the response still
        // reports "indexed".
        if (URIs.canBeIndexedAsURL(uri)) {
          master.indexURL(uri.getId(), uri.isArchived(), null, new PSRequester("Indexing single URL " + URIRule.getURIString(uri)));
        }
      }

      // Index urgently a single URI
      else if (releaseID != null) {
        // With a release, that specific version is indexed; otherwise the current URI is indexed,
        // in this group only.
        master.indexUrgent(db, uri, releaseID, Collections.singleton(group).iterator(), new PSRequester("Indexing version " + releaseID + " of single URI " + uri.getPath()));
      } else {
        master.indexUrgent(db, uri, Collections.singleton(group).iterator(), new PSRequester("Indexing single URI " + uri.getPath()));
      }
      res.getXMLWriter().emptyElement("indexed");
    }
  }
}
