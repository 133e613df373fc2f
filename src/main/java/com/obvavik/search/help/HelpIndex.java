package com.obvavik.search.help;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.search.flint.PSHelpContent;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
 * An Index for help.
 *
 * <p>Documents in the help catalog are found under the help content root
 * and can use templates to generate the iXML to be posted to the index.
 * These are looked up in the {@code index} folder of the template zone.
 *
 * <p>When indexing a document, the index will first try to find {@code index-xxx.xsl} where {@code xxx}
 * is the mime type transform to lower case and with a dash instead of all non-word characters.
 * Example: {@code index-text-xml.xsl}, {@code index-text-html.xsl}, {@code index-application-xml.xsl}.
 * If no such template can be found, it will then try {@code index.xsl} and use that in place.
 */
public final class HelpIndex extends LuceneIndex {

  /**
   * The pattern to use for dates in Lucene indexes.
   */
  private static final String LUCENE_DATETIME_PATTERN = "yyyyMMddHHmmss";

  /**
   * This uses the same pattern as LUCENE_DATETIME_PATTERN, so the formatted value always matches
   * the date format declared on the field.
   */
  private static final DateTimeFormatter LUCENE_DATETIME = DateTimeFormatter.ofPattern(LUCENE_DATETIME_PATTERN);

  /**
   * Field name used for last modification time of the documents.
   */
  public static final String HELP_LAST_MODIFIED = "pshelplastmodified";

  /**
   * Logger for class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndex.class);

  /**
   * Folder under which to look for index templates.
   */
  private static final String INDEX_TEMPLATE_FOLDER = "index";

  /**
   * Catalog name for the help index.
   */
  public static final String CATALOG_NAME = "help";

  /**
   * Template set used to locate the index templates.
   */
  private final Template template;

  /**
   * Timezone parameters set aside so they are not overwritten when updating the
   * index template parameters.
   */
  private final Map<String, String> originalParameters = new ConcurrentHashMap<>();

  /**
   * Creates a basic index for help files.
   *
   * @param dir      The directory of the index.
   * @param analyzer The analyzer to use for the index.
   */
  public HelpIndex(File dir, Analyzer analyzer) throws IOException, IndexException {
    super(CATALOG_NAME, dir, analyzer);
    addTimezoneParameters();
    this.template = Template.DEFAULT;
  }

  @Override
  public String getCatalog() {
    return CATALOG_NAME;
  }

  @Override
  public Collection<FlintField> getFields(Content content) {
    String cid = content.getContentID();
    // The last slash splits the content ID into folder and file name, so "guide/intro.psml" gives
    // psfilename "intro.psml" and psfolder "/help/guide".
    int separator = cid.lastIndexOf('/');
    Collection<FlintField> fields = new ArrayList<>();
    if (separator != -1) {
      fields.add(new FlintField(CATALOG_NAME).name("psfilename").value(cid.substring(separator + 1)).tokenize(false));
      fields.add(new FlintField(CATALOG_NAME).name("psfolder").value("/help/" + cid.substring(0, separator)).tokenize(false));
    } else {
      // With no slash, the document sits at the help root, whose folder is "/help/".
      fields.add(new FlintField(CATALOG_NAME).name("psfilename").value(cid).tokenize(false));
      fields.add(new FlintField(CATALOG_NAME).name("psfolder").value("/help/").tokenize(false));
    }

    // Check last modified date
    // and set as searchable to the second
    File f = new File(PSHelpContent.CONTENT_ROOT, cid);
    // A document with no file under the content root gets no last-modified field.
    if (f.exists()) {
      // The time is formatted in the server's default zone, and HelpIndexVersion parses it back
      // with that same zone.
      FlintField field = new FlintField(CATALOG_NAME)
          .name(HELP_LAST_MODIFIED)
          .dateFormat(LUCENE_DATETIME_PATTERN)
          .value(LUCENE_DATETIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault())))
          .resolution(FlintField.Resolution.SECOND)
          .docValues(FlintField.DocValuesType.SORTED)
          .tokenize(false);
      // The field is added twice, once without doc values and once with sorted doc values, which
      // HelpIndexVersion sorts on.
      fields.add(field.cloneNoDocValues());
      fields.add(field);
    }

    return fields;
  }

  @Override
  public @Nullable Templates getTemplates(ContentType type, String mimeType) {
    // Check if the templates were set in Flint for the supported TemplateTypes.
    Templates loaded = super.getTemplates(type, mimeType);
    if (loaded != null)
      return loaded;

    // Each non-word character becomes a dash, so "text/xml" gives "index-text-xml" and
    // "application/xhtml+xml" gives "index-application-xhtml-xml".
    String templateName = "index-" + mimeType.toLowerCase().replaceAll("\\W", "-");
    File templateFolder = findIndexTemplate(templateName);
    if (templateFolder == null) {
      // If there is no template for this mime type, the lookup falls back to the generic
      // index.xsl.
      templateFolder = findIndexTemplate(INDEX_TEMPLATE_FOLDER);
    }
    if (templateFolder == null)
      return null;

    // Load the templates into Flint
    try {
      // A load failure is only logged, and the lookup below then returns whatever Flint holds, so
      // callers must handle null.
      setTemplates(type, mimeType, templateFolder.toURI());
    } catch (TransformerException ex) {
      LOGGER.error("Failed to load iXML templates {}", templateFolder.getName(), ex);
    }
    // Reading back through the superclass returns the templates stored just above.
    return super.getTemplates(type, mimeType);
  }

  @Override
  public Map<String, String> getParameters(Content content) {
    // The same map serves every document, because the timezone values are computed once at
    // construction.
    return this.originalParameters;
  }

  @Override
  public String toString() {
    return "Index for help content";
  }

  public @Nullable File findIndexTemplate(String name) {
    File webapp = new File(Settings.getContextPath());
    return TemplateFiles.find(this.template, TemplateFiles.Zone.TEMPLATE, webapp, INDEX_TEMPLATE_FOLDER + "/" + name + ".xsl");
  }

  private void addTimezoneParameters() {
    TimeZone tz = TimeZone.getDefault();
    // "offset" includes any daylight saving in force at construction and "rawoffset" excludes it.
    // Neither value is refreshed later.
    this.originalParameters.put("timezone.offset", offsetAsString(tz.getOffset(System.currentTimeMillis())));
    this.originalParameters.put("timezone.rawoffset", offsetAsString(tz.getRawOffset()));
  }

  private String offsetAsString(int offsetInMS) {
    // For example, -12600000 ms gives -3.5 hours and formats as "-03:30", 19800000 ms gives
    // "+05:30", and 0 gives "+00:00".
    double offset = offsetInMS / (1000.0 * 60 * 60);
    double offsetAbs = Math.abs(offset);
    // Rounding absorbs floating-point error from the division, so a half hour gives exactly 30
    // minutes.
    int minutes = (int) Math.round((offsetAbs - (int)offsetAbs) * 60);
    return (offset != offsetAbs? "-" : "+") + (offsetAbs < 10?"0" : "") + (int)offsetAbs + ":" + (minutes < 10?"0" : "") + minutes;
  }

}
