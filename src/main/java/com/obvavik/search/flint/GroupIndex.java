package com.obvavik.search.flint;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.apache.lucene.analysis.Analyzer;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flint Index for a ObvaVik group.
 *
 * <p>Defines the fields that will be indexed for a group.
 * <p>The catalog is based on the catalog name defined in this class.
 * <p>The Stylesheets used to generated content for this index are those defined in the group's template.
 *
 */
public final class GroupIndex extends LuceneIndex {

  /**
   * Used to log errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupIndex.class);

  /**
   * These two fields are added to every document in this index.
   */
  private static final String PSGROUPNAME_FIELD_NAME = "psgroupname";
  private static final String PSGROUPID_FIELD_NAME = "psgroupid";

  private static final String INDEX_TEMPLATE_FOLDER = "index";

  /**
   * Catalog name for that group.
   */
  private final String catalog;

  /**
   * Parameters associated to all documents
   */
  private final Map<String, String> originalParameters;

  /**
   * Template with appropriate styling
   */
  private final Template template;

  /**
   * Name of the group
   */
  private final String groupname;

  /**
   * ID of the group
   */
  private final Long groupid;

  /**
   * Build the name of the catalog for the specified group.
   *
   * <p>This is the owner directory of the group, or the group name if it has none.
   *
   * @param group The group.
   *
   * @return The catalog name.
   */
  public static @Nullable String getCatalogName(@Nullable Group group) {
    // stop if the group is null
    if (group == null) return null;
    // fall back on the group name if no owner directory
    return group.getOwnerDirectory() == null ? group.getName() : group.getOwnerDirectory();
  }

  /**
   * Constructor
   *
   * @param dir The index directory.
   * @param group The group.
   * @param analyzer The analyzer.
   * @param webapp The location of the webapp.
   *
   * @throws IOException          should a problem occur when preparing the index.
   * @throws IndexException       idem.
   */
  public GroupIndex(File dir, Group group, Analyzer analyzer, File webapp) throws IOException, IndexException {
    // The index id is the group id as a string, and toString() shows it.
    super(String.valueOf(group.getId()), dir, analyzer);
    this.catalog = getCatalogName(group);
    this.originalParameters = new ConcurrentHashMap<>();
    // Timezone values are captured now. A later change of the JVM zone or daylight saving is only
    // picked up after clear().
    addTimezoneParameters();

    // Deal with templates
    String style = group.getOwnerDirectory();
    // The owner directory selects the template style, and "default" is used when there is none.
    this.template = new Template(style == null ? "default" : style);

    // Utility fields
    this.groupid   = group.getId();
    this.groupname = group.getName();
  }

  public Long getGroupID() {
    return this.groupid;
  }

  public void clear() {
    // The timezone parameters are restored after clearing, so they are always present.
    this.originalParameters.clear();
    addTimezoneParameters();
  }

  /**
   * Parameters apply to every document. The map is concurrent, so additions may come from several
   * threads.
   */
  public void addParameter(String name, String value) {
    this.originalParameters.put(name, value);
  }

  public void addParameters(Map<String, String> params) {
    this.originalParameters.putAll(params);
  }

  @Override
  public String getCatalog() {
    return this.catalog;
  }

  @Override
  public Collection<FlintField> getFields(Content content) {
    Collection<FlintField> fields = new ArrayList<FlintField>();
    // The group name is not tokenized, so it matches only as an exact value. The id is a numeric
    // long with sorted numeric doc values.
    fields.add(new FlintField(this.catalog).name(PSGROUPNAME_FIELD_NAME).tokenize(false).value(this.groupname));
    fields.add(new FlintField(this.catalog).name(PSGROUPID_FIELD_NAME).tokenize(false).numeric(FlintField.NumericType.LONG).docValues(FlintField.DocValuesType.SORTED_NUMERIC).value(String.valueOf(this.groupid)));
    return fields;
  }

  @Override
  public Templates getTemplates(ContentType type, String mimeType) {
    // Get default XSLs, if any
    Templates t = super.getTemplates(type, mimeType);
    if (t != null) return t;

    // Otherwise, look for style-specific indexers and cache them
    String templateName = "index-" + mimeType.toLowerCase().replaceAll("\\W", "-");
    File templateFolder = findIndexTemplate(templateName);
    if (templateFolder == null) {
      // Falls back to the generic index/index.xsl.
      templateFolder = findIndexTemplate(INDEX_TEMPLATE_FOLDER);
    }
    if (templateFolder == null) {
      return null;
    }
    try {
      // Once stored, the next call returns from super.getTemplates() above. If loading fails, it
      // is logged and whatever super holds is returned, possibly null.
      setTemplates(type, mimeType, templateFolder.toURI());
    } catch (TransformerException ex) {
      LOGGER.error("Failed to load iXML templates {}", templateFolder.getName(), ex);
    }
    return super.getTemplates(type, mimeType);
  }

  public Map<String, String> getParameters(Content content) {
    // Returns the live shared map, so callers see later additions and clear() calls.
    return this.originalParameters;
  }

  /**
   * @return a description of the index including the group ID.
   */
  @Override
  public String toString() {
    String id = getIndexID().replace(File.separatorChar, '/');
    return "Index for Group " + id.substring(id.lastIndexOf('/') + 1);
  }

  /**
   * @param name name of the indexer
   * @return The indexing template file (index/{name}.xsl), if found
   */
  public @Nullable File findIndexTemplate(String name) {
    File webapp = new File(Settings.getContextPath());
    // For example, the name "index" resolves to "index/index.xsl" in the group's template.
    return TemplateFiles.find(this.template, TemplateFiles.Zone.TEMPLATE, webapp, INDEX_TEMPLATE_FOLDER+"/"+name + ".xsl");
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private void addTimezoneParameters() {
    TimeZone tz = TimeZone.getDefault();
    // The first value includes daylight saving at this moment. The raw offset never does.
    this.originalParameters.put("timezone.offset", offsetAsString(tz.getOffset(System.currentTimeMillis())));
    this.originalParameters.put("timezone.rawoffset", offsetAsString(tz.getRawOffset()));
  }

  private String offsetAsString(int offsetinMS) {
    // Gives a sign, zero-padded hours and minutes. For example, 19800000 ms gives 5.5, which
    // becomes "+05:30". -12600000 gives "-03:30", and 0 gives "+00:00".
    double offset = offsetinMS / (3600 * 1000d);
    double offsetAbs = Math.abs(offset);
    int minutes = (int) Math.round((offsetAbs - (int)offsetAbs) * 60);
    return (offset != offsetAbs ? "-" : "+") + (offsetAbs < 10 ? "0" : "") + (int)offsetAbs + ":" + (minutes < 10? "0" : "") + minutes;
  }
}
