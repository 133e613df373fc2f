package com.obvavik.search.url;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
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
 * A global index for URLs.
 *
 * <p>It also provides the following parameters for indexing:
 * <ul>
 *   <li><code>timezone.offset</code> - the current offset of the server timezone in the format +/-HH:MM</li>
 *   <li><code>timezone.rawoffset</code> - the raw offset in the format +/-HH:MM</li>
 * </ul>
 *
 */
public final class URLsIndex extends LuceneIndex {

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLsIndex.class);
  
  /**
   * Index template folder.
   */
  private static final String INDEX_TEMPLATE_FOLDER = "index";

  /**
   * Catalogue name.
   */
  public static final String CATALOG_NAME = "urls";

  /**
   * Basic templates for a URI.
   */
  private final Template template;

  /**
   * The store parameters for this index.
   */
  private final Map<String, String> originalParameters = new ConcurrentHashMap<String, String>();

  /**
   * Create a new URIs index.
   *
   * @param dir      The location of the index.
   * @param analyzer The analyzer to analyze documents.
   *
   * @throws IOException    Should the index be locked for writing, or if a problem occurred while opening the index.
   * @throws IndexException Should there be any argument errors.
   */
  public URLsIndex(File dir, Analyzer analyzer) throws IOException, IndexException {
    super(CATALOG_NAME, dir, analyzer);

    // Add timezone parameters
    addTimezoneParameters();

    this.template = Template.DEFAULT;
  }

  @Override
  public String getCatalog() {
    return CATALOG_NAME;
  }

  @Override
  public Collection<FlintField> getFields(Content content) {
    return Collections.emptyList();
  }

  @Override
  public @Nullable Templates getTemplates(ContentType type, String mimeType) {
    // Attempt to get cached templates
    Templates loaded = super.getTemplates(type, mimeType);
    if (loaded != null) return loaded;
    // Not cached: look up the template for the media type, or the default one
    String templateName = INDEX_TEMPLATE_FOLDER + '-' + mimeType.toLowerCase().replaceAll("\\W", "-");
    File templateFolder = findIndexTemplate(templateName);
    if (templateFolder == null) {
      // Falls back to the generic index/index.xsl when no media-type template exists.
      templateFolder = findIndexTemplate(INDEX_TEMPLATE_FOLDER);
    }
    // With no template at all, null is returned and this content type gets no templates.
    if (templateFolder == null) return null;
    try {
      setTemplates(type, mimeType, templateFolder.toURI());
    } catch (TransformerException ex) {
      // A template that fails to load is logged, not thrown. The second lookup below then returns
      // whatever the parent holds.
      URLsIndex.LOGGER.error("Failed to load iXML templates {}", templateFolder.getName(), ex);
    }
    return super.getTemplates(type, mimeType);
  }

  public Map<String, String> getParameters(Content content) {
    // The same live map is returned for every content, so all documents share one set of
    // parameters.
    return this.originalParameters;
  }

  @Override
  public String toString() {
    return "Global index for URLs";
  }

  /**
   * Finds the index template with the specified name in the templates "index" folder.
   *
   * @param name The name of the template to load (e.g. index or index-{mimetype})
   * @return the template file requested. Otherwise <code>null</code> if no template was found
   */
  public @Nullable File findIndexTemplate(String name) {
    File webapp = new File(Settings.getContextPath());
    // Searched relative to the webapp context path as "index/" + name + ".xsl".
    return TemplateFiles.find(this.template, TemplateFiles.Zone.TEMPLATE, webapp, "index/"+name+".xsl");
  }

  /**
   * Adds the timezone offset of the  server as the parameters "timezone.offset" and "timezone.rawoffset".
   *
   * TODO Make option to switch between server, GMT and local time
   */
  private void addTimezoneParameters() {
    TimeZone tz = TimeZone.getDefault();

    // Taken once, at construction, so a later daylight-saving change is not reflected while this
    // index exists. The raw offset ignores daylight saving.
    this.originalParameters.put("timezone.offset", offsetAsString(tz.getOffset(System.currentTimeMillis())));
    this.originalParameters.put("timezone.rawoffset", offsetAsString(tz.getRawOffset()));
  }

  /**
   * Return the offset time in a string.
   * @param offsetInMS the offset in milliseconds
   * @return timezone offset as a string.
   */
  private String offsetAsString(int offsetInMS) {
    // Worked examples: -12600000 ms is -3.5 h and prints "-03:30". 19800000 ms prints "+05:30".
    // 36000000 ms prints "+10:00" with no zero padding.
    double offset = offsetInMS/(60*60*1000d);
    double offsetAbs = Math.abs(offset);
    // Minutes come from the fractional hour, so 0.75 h gives 45.
    int minutes = (int) Math.round((offsetAbs - (int)offsetAbs) * 60);
    return (offset != offsetAbs ? "-" : "+") + (offsetAbs < 10d ? "0" : "") + (int)offsetAbs + ":" + (minutes < 10d ? "0" : "") + minutes;
  }

}
