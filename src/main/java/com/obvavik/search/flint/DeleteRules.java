package com.obvavik.search.flint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.lucene.LuceneDeleteRule;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Factory for delete rules. Each rule wraps a Lucene query over the psid, pstype and psversionid
 * fields.
 */
public class DeleteRules {

  private DeleteRules() {
  }

  /**
   * Factory method for new folder delete rule.
   *
   * @param uriid URI ID
   *
   * @return delete rule
   */
  public static DeleteRule newFolderDeleteRule(Long uriid) {
    // Only entries with pstype "folder" for this ID are matched.
    return newDeleteRule(uriid, List.of(Constants.FOLDER_PSTYPE));
  }

  /**
   * Factory method for new URL delete rule.
   *
   * @param uriid URI ID
   *
   * @return delete rule
   */
  public static DeleteRule newURLDeleteRule(Long uriid) {
    return newDeleteRule(uriid, List.of(Constants.URL_PSTYPE));
  }

  /**
   * Factory method for new document delete rule.
   *
   * @param uriid URI ID
   *
   * @return delete rule
   */
  public static DeleteRule newDocumentDeleteRule(Long uriid) {
    // All three document pstypes are matched, so child and fragment entries with this psid are
    // removed together with the document.
    return newDeleteRule(uriid, Constants.DOCUMENT_PSTYPES);
  }

  /**
   * Factory method for new comment delete rule.
   *
   * @param xlinkid XLink ID
   *
   * @return delete rule
   */
  public static DeleteRule newCommentDeleteRule(Long xlinkid) {
    // Comment and task rules take XLink IDs, not URI IDs.
    return newDeleteRule(xlinkid, Constants.COMMENT_PSTYPES);
  }

  /**
   * Factory method for new task delete rule.
   *
   * @param xlinkid XLink ID
   *
   * @return delete rule
   */
  public static DeleteRule newTaskDeleteRule(Long xlinkid) {
    return newDeleteRule(xlinkid, Constants.TASK_PSTYPES);
  }

  /**
   * Factory method for new document delete by versions query.
   *
   * @param uriID URI ID
   *
   * @return delete rule
   */
  public static DeleteRule newDeleteAllDocumentReleasesQuery(Long uriID) {
    // A null release ID matches every version entry of the URI plus its current document entry.
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, null, true));
  }

  /**
   * Factory method for new document delete by versions query.
   *
   * @param uriID     URI ID
   * @param releaseID The release ID
   *
   * @return delete rule
   */
  public static DeleteRule newDeleteSingleDocumentReleaseQuery(Long uriID, Long releaseID) {
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, releaseID, true));
  }

  /**
   * Factory method for new URL delete by versions query.
   *
   * @param uriID URI ID
   *
   * @return delete rule
   */
  public static DeleteRule newDeleteAllURLReleasesQuery(Long uriID) {
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, null, false));
  }

  /**
   * Factory method for new URL delete by versions query.
   *
   * @param uriID      URI ID
   * @param releaseID  The release ID
   *
   * @return delete rule
   */
  public static DeleteRule newDeleteSingleURLReleaseQuery(Long uriID, Long releaseID) {
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, releaseID, false));
  }

  /**
   * Creates a new delete rule.
   * <pre>
   *   <field name="pstype">pstype</field>
   *   <field name="psid">psid</field>
   * </pre>
   *
   * @param id    ObvaVik ID
   * @param types the pstypes to match
   *
   * @return new delete rule
   */
  private static DeleteRule newDeleteRule(Long id, List<String> types) {
    // The ID is unboxed only when the query is built, so a null ID fails there with
    // NullPointerException rather than here.
    DeleteRuleQuery query = new DeleteRuleQuery(id);
    for (String type : types) {
      query.addType(type);
    }
    return new LuceneDeleteRule(query);
  }

  /**
   * A query used by delete rules.
   */
  private static final class DeleteRuleQuery implements SearchQuery, XMLWritable {

    /**
     * The pstypes to match.
     */
    private final List<String> pstypes = new ArrayList<>();

    /**
     * Whether we are obtaining releases.
     */
    private final boolean isRelease;

    /**
     * Whether we are obtaining document (or url) releases.
     */
    private final boolean isDocumentRelease;

    /**
     * ObvaVik ID (only for non-releases).
     */
    private @Nullable Long psid = null;

    /**
     * Release ID (or null to match all releases).
     */
    private @Nullable Long releaseid = null;

    /**
     * URI ID (only for releases).
     */
    private @Nullable Long uriid = null;

    /**
     * The query (lazy loaded, built when requested).
     */
    private @Nullable BooleanQuery query = null;

    /**
     * Creates a new query for releases.
     *
     * @param uriID     The URI ID.
     * @param releaseID The release ID (or null for all releases).
     * @param document  Whether these are document (or url) releases.
     */
    public DeleteRuleQuery(Long uriID, @Nullable Long releaseID, boolean document) {
      // For release queries psid stays null and no pstypes are added; only uriid, releaseid and
      // the document flag are read.
      this.isRelease = true;
      this.uriid = uriID;
      this.releaseid = releaseID;
      this.isDocumentRelease = document;
    }

    /**
     * Creates a new query.
     *
     * @param id  The ObvaVik ID.
     */
    public DeleteRuleQuery(Long id) {
      this.psid = id;
      this.isRelease = false;
      this.isDocumentRelease = false;
    }

    /**
     * Add a ObvaVik type to the query.
     *
     * @param type  The PS type.
     */
    public void addType(String type) {
      this.pstypes.add(type);
    }

    public @Nullable Sort getSort() {
      return null;
    }

    @Override
    public boolean isEmpty() {
      // Always reports non-empty, even when no pstypes were added.
      return false;
    }

    /**
     * Build the Lucene query.
     *
     * <p>Does not expose how many queries are used, just the result.
     *
     * <p>For a specific release, query looks like +psversionid:id +pstype:[urlversion|documentversion]
     * <p>For all releases, query looks like (+psid:uriid#version +pstype:[urlversion|documentversion]) (+psid:uriid +pstype:[list])
     * <p>For non-releases, query looks like +psid:id +pstype:[list]
     */
    @Override
    public Query toQuery() {
      // The query is built once and cached, so types added after the first call are ignored.
      if (this.query == null) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        if (this.isRelease) {
          // build query for releases - not for comments
          String versionType = this.isDocumentRelease ? Constants.DOCUMENT_VERSION_PSTYPE : Constants.URL_VERSION_PSTYPE;
          if (this.releaseid != null) {
            // match specific release
            builder.add(new TermQuery(new Term(Constants.PSVERSIONID_FIELD_NAME, Long.toString(this.releaseid))), BooleanClause.Occur.MUST);
            builder.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, versionType)), BooleanClause.Occur.MUST);
          } else {
            // match all releases of a given URI
            BooleanQuery.Builder versionQuery = new BooleanQuery.Builder();
            // Version entries carry psid "<uriid>#version", so URI 42 gives "42#version".
            versionQuery.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.uriid) + "#version")), BooleanClause.Occur.MUST);
            versionQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, versionType)), BooleanClause.Occur.MUST);
            // With only SHOULD clauses and no MUST, an entry needs to match at least one of the
            // two sub-queries.
            builder.add(versionQuery.build(), BooleanClause.Occur.SHOULD);
            // and also delete the newest released version
            BooleanQuery.Builder documentQuery = new BooleanQuery.Builder();
            // Here the current entry is matched by its plain URI ID, for example "42".
            documentQuery.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, this.uriid.toString())), BooleanClause.Occur.MUST);

            // indexed URI is different from indexed document
            if (this.isDocumentRelease) {
              BooleanQuery.Builder typesQuery = new BooleanQuery.Builder();
              for (String type : Constants.DOCUMENT_PSTYPES) {
                // Any one of the document pstypes is enough to match.
                typesQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, type)), BooleanClause.Occur.SHOULD);
              }
              documentQuery.add(typesQuery.build(), BooleanClause.Occur.MUST);
            } else {
              documentQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, Constants.URL_PSTYPE)), BooleanClause.Occur.MUST);
            }
            builder.add(documentQuery.build(), BooleanClause.Occur.SHOULD);
          }
        } else {
          // build query for documents (or comments)
          builder.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.psid))), BooleanClause.Occur.MUST);
          BooleanQuery.Builder typesQuery = new BooleanQuery.Builder();
          for (String type : this.pstypes) {
            typesQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, type)), BooleanClause.Occur.SHOULD);
          }
          // If no pstypes were added, this clause has no sub-clauses and matches nothing, so the
          // whole rule deletes nothing.
          builder.add(typesQuery.build(), BooleanClause.Occur.MUST);
        }
        // store query object
        this.query = builder.build();
      }
      return this.query;
    }

    /**
     * Writes the query as XML, including the Lucene query once it has been built.
     */
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("delete-query");
      // The query attribute is written only once toQuery() has been called; before that the
      // element is empty.
      if (this.query != null) xml.attribute("query", this.query.toString());
      xml.closeElement();
    }

  }

}
