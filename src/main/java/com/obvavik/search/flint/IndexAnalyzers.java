package com.obvavik.search.flint;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.input.SequenceReader;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.CharacterUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizerImpl;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.CharsRef;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class for working with analyzer, ie extracting the field config from the XML files.
 */
public final class IndexAnalyzers {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalyzers.class);

  /**
   * Reference to the webapp directory.
   */
  private static final File WEBAPP = new File(Settings.getContextPath());

  /**
   * keeps track of the compiled analyzers, based on template name
   * 
   * assumption: this shouldn't be zillions of entries as there are not that many templates.
   */
  private static final Map<String, Analyzer> CACHE = new ConcurrentHashMap<>();
  private IndexAnalyzers() {}

  /**
   * @return The provided String if non null; the global template if set; or the default template name.
   */
  private static String ensureTemplate(@Nullable String template) {
    if (template != null) return template;
    // Get the global template from settings
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    return globalTemplate != null ? globalTemplate : "default";
  }

  /**
   * @param ownerDir  The name of the template the analyzer is associated with.
   *
   * @return the corresponding analyser based on the field and synonym definitions from the given file.
   *
   * @throws IOException    If the specified file cannot be read.
   * @throws SAXException   If the specified file cannot be parsed (invalid XML).
   */
  public static Analyzer getAnalyzer(@Nullable String ownerDir) throws IOException, SAXException {
    // The cache is keyed by the resolved name, so a null owner dir shares the entry of the global
    // or default template.
    String template = ensureTemplate(ownerDir);
    Analyzer cached = CACHE.get(template);
    // The cache check and the put are not atomic, so two threads may both build an analyzer for
    // the same template; the last put wins.
    if (cached != null) return cached;
    Template kit = new Template(template);
    // The field definitions
    // The actual definitions should always be provided by the template or default.
    File fields = TemplateFiles.getFile(kit, WEBAPP, "index/fields.xml");
    // Only the fields file falls back to the default template; the synonyms file is looked up for
    // this template alone.
    if (fields == null || !fields.exists()) {
      // Look in default if not already not default
      if (!"default".equals(template))
        // Look in default
        fields = TemplateFiles.getFile(Template.DEFAULT, WEBAPP, "index/fields.xml");
      if (fields == null || !fields.exists()) throw new IOException("Missing file default/Index/fields.xml");
    }
    // The synonyms files
    File synonyms = TemplateFiles.getFile(kit, WEBAPP, "index/synonyms.xml");
    if (synonyms != null && !synonyms.exists()) {
      synonyms = null;
    }
    Analyzer analyzer = createAnalyzer(fields, synonyms);
    CACHE.put(template, analyzer);
    return analyzer;
  }
  
  public static Analyzer cloneAnalyzerForQuery(Analyzer analyzer) {
    if (analyzer instanceof PSIndexAnalyzer) {
      return ((PSIndexAnalyzer)analyzer).cloneForQuery();
    }else {
      return analyzer;
    }
  }
  
  public static Analyzer cloneAnalyzerKeepStopwords(Analyzer analyzer) {
    if (analyzer instanceof PSIndexAnalyzer) {
      return ((PSIndexAnalyzer)analyzer).cloneKeepStopWords();
    }else {
      return analyzer;
    }
  }
  
  /**
   * For a PSIndexAnalyzer an unconfigured field reports false here and in the two checks below,
   * because it maps to the non-analyzing fallback.
   */
  public static boolean isAnalyzerTokenizingField(Analyzer analyzer, String field) {
    if (analyzer instanceof PSIndexAnalyzer) {
      return ((PSIndexAnalyzer)analyzer).getWrappedAnalyzer(field).tokenized;
    }else {
      // Play it on the cautious side
      return true;
    }
  }
  
  public static boolean isAnalyzerRemovingStopWordsField(Analyzer analyzer, String field) {
    if (analyzer instanceof PSIndexAnalyzer) {
      return ((PSIndexAnalyzer)analyzer).getWrappedAnalyzer(field).stopwords;
    }else {
      // Play it on the cautious side
      return true;
    }
  }

  public static boolean isAnalyzerPrefixField(Analyzer analyzer, String field) {
    if (analyzer instanceof PSIndexAnalyzer) {
      return ((PSIndexAnalyzer)analyzer).getWrappedAnalyzer(field).prefixDelimiter != null;
    }else {
      // Play it on the cautious side
      return true;
    }
  }

  /**
   * Only removes an entry when ownerDir equals the resolved name used as the cache key.
   */
  public static void clearCachedAnalyzer(String ownerDir) {
    CACHE.remove(ownerDir);
  }

  /**
   * @param template  The name of the template.
   * @return synonyms file (created by the synonyms editor) for the template, null for no template or the default one.
   */
  static @Nullable File getSynonymFile(@Nullable String template) {
    // The default template never has an editable synonyms file, so saveSynonyms rejects it.
    if (template == null || "default".equals(template)) return null;
    return TemplateFiles.getFile(new Template(template), WEBAPP, "index/synonyms.xml");
  }

  static void saveSynonyms(String ownerDir, Map<String, String> synonyms) throws IOException {
    File s = getSynonymFile(ownerDir);
    // The editor doesn't allow that for default template
    if (s == null) throw new IOException("Failed to find synonyms file for owner directory " + ownerDir);
    if (!s.exists()) {
      // An existing file is overwritten below, and the whole map replaces its contents.
      s.getParentFile().mkdirs();
      if (!s.createNewFile()) throw new IOException("Failed to create synonyms file for owner directory " + ownerDir);
    }
    // Write the synonyms XML
    try (FileWriter out = new FileWriter(s, StandardCharsets.UTF_8)) {
      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("synonyms");
      for (Map.Entry<String,String> synonym : synonyms.entrySet()) {
        xml.openElement("word");
        xml.attribute("value", synonym.getKey());
        // The value is written as given; on reading it is split on commas without trimming, so
        // spaces around commas end up in the synonyms.
        xml.attribute("synonyms", synonym.getValue());
        xml.closeElement();
      }
      xml.closeElement();
    }
    // We need to reset the cache
    CACHE.remove(ownerDir);
  }

  /**
   * Create the analyzer from the XML config
   * 
   * @param fields    An XML file with the index fields.
   * @param synfile   An XML file with the index synonyms (can be <code>null</code>).
   *
   * @return The Analyser based on the field definitions.
   * 
   * @throws IOException    If the specified file cannot be read.
   * @throws SAXException   If the specified file cannot be parsed (invalid XML).
   */
  private static PSIndexAnalyzer createAnalyzer(File fields, @Nullable File synfile) throws IOException, SAXException {
    // Retrieve the synonyms first
    SynonymMap synonyms = null;
    // A malformed synonyms file is logged and skipped, and the analyzer is built without synonyms.
    // A malformed fields file is rethrown.
    if (synfile != null) {
      try {
        XMLReader parser = XMLHelpers.safeXMLReader();
        SynonymHandler h = new SynonymHandler();
        parser.setContentHandler(h);
        parser.parse(new InputSource(synfile.toURI().toString()));
        synonyms = h.getSynonyms();
      } catch (SAXException ex) {
        // The file is invalid, ignore
        LOGGER.warn("Error occurred while parsing synonyms XML file.", ex);
      }
    }

    // Now create the analyzer
    try {
      XMLReader parser = XMLHelpers.safeXMLReader();
      Handler h = new Handler(synonyms);
      parser.setContentHandler(h);
      parser.parse(new InputSource(fields.toURI().toString()));
      // A fields file with no field elements gives an analyzer that treats every field as
      // untokenized.
      return h.analyzer;

    } catch (SAXException ex) {
      LOGGER.warn("Error occurred while parsing fields XML file.", ex);
      throw ex;
    }

  }

  private static final class Handler extends DefaultHandler {

    private final PSIndexAnalyzer analyzer;

    Handler(SynonymMap synonyms) {
      this.analyzer = new PSIndexAnalyzer(synonyms);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      // Both the local name and the qualified name are checked, so the match works whether or not
      // the parser reports namespaces.
      if ("field".equals(localName) || "field".equals(qName)) {
        // The field name, for instance "document.source.both.document-type"
        final String name = atts.getValue("name");
        // Flags
        boolean filename = "true".equals(atts.getValue("filename"));
        // Keyword is the default: a field is only tokenized when keyword="false" is given
        // explicitly, while every other flag must be "true" to be enabled.
        boolean keyword  = !"false".equals(atts.getValue("keyword"));
        boolean synonyms  = "true".equals(atts.getValue("synonyms"));
        boolean stopwords  = "true".equals(atts.getValue("stop-words"));
        boolean lowercase = "true".equals(atts.getValue("case-insensitive"));
        String prefixDelimiter = atts.getValue("prefix-delimiter");
        analyzer.addField(name, keyword, filename, lowercase, synonyms, stopwords, prefixDelimiter);
      }
    }
  }

  /**
   * This analyzer looks at the field name to determine which field type to use.
   * 
   */
  protected static final class PSIndexAnalyzer extends AnalyzerWrapper {
    
    /**
     * registry per field name as we come across them to avoid having a performance hit each time the analyzer is called for instantiating a new one.
     * Note: we array per field so we can easily clone the rest our of the config when called by clone()
     */
    private final Map<String, SynonymAnalyzer> analyzers = new ConcurrentHashMap<>();

    /** Analyzer for fields which names start with a given prefix -> "default[x..." */
    private final Map<String, SynonymAnalyzer> startsWithAnalyzers = new HashMap<>();
    /** Analyzer for fields which names ends ends with a given prefix -> "*...[x]" */
    private final Map<String, SynonymAnalyzer> endsWithAnalyzers = new HashMap<>();
    
    private final SynonymAnalyzer nonAnalyzer;

    private final SynonymMap synonyms;
    
    PSIndexAnalyzer(SynonymMap synonyms) {
      // Components are cached per field name, so each distinct field reuses its own token stream
      // chain.
      super(PER_FIELD_REUSE_STRATEGY); // we've constructed our own field based analyzer mapping that doesn't require any fall back and can re-use the existing one when a field is being reprocessed
      this.synonyms = synonyms;
      this.nonAnalyzer = new SynonymAnalyzer(false, false, false, false, null, null);
    }
    
    /**
     * The clone disables the stop filter but shares the synonym map and copies every memoised
     * field mapping as well as the patterns.
     */
    PSIndexAnalyzer cloneKeepStopWords() {
      PSIndexAnalyzer clone = new PSIndexAnalyzer(this.synonyms);
      for (Map.Entry<String, SynonymAnalyzer> entry : this.analyzers.entrySet()) {
        clone.analyzers.put(entry.getKey(), entry.getValue().cloneKeepStopWords());
      }
      for (Map.Entry<String, SynonymAnalyzer> entry : this.startsWithAnalyzers.entrySet()) {
        clone.startsWithAnalyzers.put(entry.getKey(), entry.getValue().cloneKeepStopWords());
      }
      for (Map.Entry<String, SynonymAnalyzer> entry : this.endsWithAnalyzers.entrySet()) {
        clone.endsWithAnalyzers.put(entry.getKey(), entry.getValue().cloneKeepStopWords());
      }
      return clone;
    }
    
    PSIndexAnalyzer cloneForQuery() {
      PSIndexAnalyzer clone = new PSIndexAnalyzer(this.synonyms);
      for (Map.Entry<String, SynonymAnalyzer> entry : this.analyzers.entrySet()) {
        clone.analyzers.put(entry.getKey(), entry.getValue().cloneForQuery());
      }
      for (Map.Entry<String, SynonymAnalyzer> entry : this.startsWithAnalyzers.entrySet()) {
        clone.startsWithAnalyzers.put(entry.getKey(), entry.getValue().cloneForQuery());
      }
      for (Map.Entry<String, SynonymAnalyzer> entry : this.endsWithAnalyzers.entrySet()) {
        clone.endsWithAnalyzers.put(entry.getKey(), entry.getValue().cloneForQuery());
      }
      return clone;
    }
    
    void addField(String name, boolean keyword, boolean filename, boolean lowercase, boolean synonyms, boolean stopwords, String prefixDelimiter) {
      SynonymAnalyzer analyzer = new SynonymAnalyzer(!keyword, filename, stopwords, lowercase, prefixDelimiter, synonyms? this.synonyms : null);

      // A name with a leading '*' always goes to the suffix map, even if it also ends with '*'. A
      // bare "*" becomes an empty suffix, which matches every field not matched earlier.
      if (name.startsWith("*"))
        endsWithAnalyzers.put(name.substring(1), analyzer); // strip off '*' from the name when looking it up
      else if (name.endsWith("*"))
        startsWithAnalyzers.put(name.substring(0, name.length()-1), analyzer); // strip off '*' from the name when looking it up
      else
        analyzers.put(name, analyzer);
    }

    /**
     * @return the analyzer to use a given fieldname
     */
    @Override
    protected SynonymAnalyzer getWrappedAnalyzer(String fieldName) {
      // Lookup order is exact name, then prefix, then suffix. When several prefixes or several
      // suffixes match, the HashMap iteration order decides which one wins.
      if (analyzers.containsKey(fieldName))
        return analyzers.get(fieldName);
      else {
        for (Map.Entry<String, SynonymAnalyzer> e : startsWithAnalyzers.entrySet()) {
          if (fieldName.startsWith(e.getKey())) {
            SynonymAnalyzer analyzer = e.getValue();
            // Memoising the match here is why this map is concurrent; the prefix and suffix maps
            // are only written while the fields file is parsed.
            analyzers.put(fieldName, e.getValue()); // then register field for later lookup
            return analyzer;
          }
        }
        for (Map.Entry<String, SynonymAnalyzer> e : endsWithAnalyzers.entrySet()) {
          if (fieldName.endsWith(e.getKey())) {
            SynonymAnalyzer analyzer = e.getValue();
            analyzers.put(fieldName, analyzer); // then register field for later lookup
            return analyzer;
          }
        }
        // Unknown fields yield an untokenized analyzer with no filters, and every call for them
        // rescans the prefix and suffix maps.
        return nonAnalyzer; // if we don't know about the field -- treat it as a keyword (don't add field to analyzer for future use)
      }
    }

  }

  private static final class SynonymAnalyzer extends Analyzer {

    private final boolean filename, tokenized, stopwords,lowercase;
    private final @Nullable String prefixDelimiter;
    private boolean delimiterForQuery = false;

    private final @Nullable SynonymMap synonyms;

    SynonymAnalyzer(boolean tokenized, boolean filename, boolean stopwords, boolean lowercase, @Nullable String prefixDelimiter, @Nullable SynonymMap synonyms) {
      this.tokenized = tokenized;
      this.filename = filename;
      this.lowercase = lowercase;
      this.stopwords = stopwords;
      this.prefixDelimiter = prefixDelimiter;
      this.synonyms = synonyms;
    }
    
    SynonymAnalyzer cloneKeepStopWords() {
      SynonymAnalyzer analyzer = new SynonymAnalyzer(this.tokenized, this.filename, false, this.lowercase, this.prefixDelimiter, this.synonyms);
      // Keeps the query behaviour when cloning an analyzer that was already cloned for queries.
      analyzer.delimiterForQuery = this.delimiterForQuery;
      return analyzer;
    }

    SynonymAnalyzer cloneForQuery() {
      // For queries the delimiter becomes a single space and the whole text becomes the prefix
      // when no space is found. With the query "my resume", "my" is one token and "resume" is
      // scanned normally; the query "resume" alone stays one token.
      SynonymAnalyzer analyzer = new SynonymAnalyzer(this.tokenized, this.filename, this.stopwords, this.lowercase, this.prefixDelimiter != null? " " : null, this.synonyms);
      analyzer.delimiterForQuery = true;
      return analyzer;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
      // The filename flag takes precedence over every other setting, keyword comes next and
      // prefix-delimiter last, so a field marked both filename and keyword still gets the filename
      // tokenizer.
      Tokenizer tokenizer = filename? new FilenameTokenizer() : !tokenized ? new KeywordTokenizer() : prefixDelimiter != null ? new PrefixTokenizer(prefixDelimiter, delimiterForQuery) : new StandardTokenizer();
      TokenStream stream = tokenizer;
      // Lowercasing runs before the synonym filter, which matches case-sensitively, so on
      // case-insensitive fields the synonym words must be written in lower case to match.
      if (lowercase) stream = new LowerCaseFilter(stream);
      if (synonyms != null) stream = new SynonymFilter(stream, synonyms, false);
      // The stop filter runs after synonyms, so an injected synonym that is an English stop word
      // is removed as well.
      if (stopwords) stream  = new StopFilter(stream, EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
      // Folding applies only when keyword is false, which includes filename fields; keyword fields
      // keep their accents.
      if (tokenized) stream = new ASCIIFoldingFilter(stream);
      return new TokenStreamComponents(tokenizer, stream);

    }

  }

  private static final class SynonymHandler extends DefaultHandler {

    private SynonymMap.@Nullable Builder builder = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("word".equals(localName)) {
        String word = attributes.getValue("value");
        String synonyms = attributes.getValue("synonyms");
        if (!Strings.isEmpty(word) && !Strings.isEmpty(synonyms)) {
          if (this.builder == null)
            this.builder = new SynonymMap.Builder(false);
          // Add all the synonyms
          for (String synonym : synonyms.split(",")) {
            // Each mapping goes one way, from word to synonym, and keeps the original token
            // alongside the synonym.
            builder.add(new CharsRef(word), new CharsRef(synonym), true);
          }
        }
      }
    }

    @Nullable SynonymMap getSynonyms() {
      try {
        // Returns null when no word had both a value and synonyms, which disables synonym
        // filtering for every field.
        return this.builder == null? null : builder.build();
      } catch (IOException ex) {
        LOGGER.error("Failed to build synonyms map", ex);
        return null;
      }
    }

  }

  /**
   * Tokenizes a string such as 'Title: the contents of the title' so that the part before the delimiter
   * is a single token and the rest is tokenized with the standard tokenizer.
   * Can be used for example on filenames such as 'My resume: the hard details' to search on 'My resume' and 'hard details'
   */
  private static final class PrefixTokenizer extends Tokenizer {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);

    private final String delimiter;
    private final boolean alwaysPrefix;
    private boolean delimiterSearched = false;
    private final StandardTokenizerImpl scanner;

    private int prefixLength = -1;
    private int finalOffset = -1;

    PrefixTokenizer(String del, boolean always) {
      this.delimiter = del;
      this.alwaysPrefix = always;
      // The real reader is only bound later, which is why reset rebinds the scanner to the current
      // input.
      this.scanner = new StandardTokenizerImpl(this.input);
    }

    @Override
    public boolean incrementToken() throws IOException {
      clearAttributes();

      // Preemptive check to see if we have a prefix or not
      if (!delimiterSearched) {
        // Only the first 1024 chars are searched for the delimiter; a delimiter that starts later
        // is never treated as one.
        char[] buffer = new char[1024]; // the buffer is a bit larger than the delimiter so we can find it before reading it all
        int len = this.input.read(buffer);
        // Empty input produces no tokens, and the delimiter search is retried on the next call.
        if (len <= 0) return false;
        // Check if string contains the delimiter
        delimiterSearched = true;
        String s = new String(buffer, 0, len);
        int start = s.indexOf(this.delimiter);
        if (start > 0) {
          // -> prefixed is most likely
          String prefix = s.substring(0, start);
          this.prefixLength = prefix.length();
          termAtt.append(prefix);
          offsetAtt.setOffset(correctOffset(0), correctOffset(this.prefixLength));
          typeAtt.setType("<ALPHANUM>");
          // The scanner continues with the rest of the first chunk and then whatever is still
          // unread in the input.
          scanner.yyreset(new SequenceReader(new StringReader(s.substring(start + this.delimiter.length())), this.input)); // skip off the prefix and the delimiter length
          this.finalOffset = this.prefixLength + this.delimiter.length();
          return true;
        }else if (start == 0) {
          // The delimiter is the first character, that's a bit odd but just skip it and continue with generic tokenisation but without a prefix (ie empty)
          this.prefixLength = 0;
          this.finalOffset = this.delimiter.length();
          scanner.yyreset(new SequenceReader(new StringReader(s.substring(this.delimiter.length())), this.input));
        }else {
          // Without a delimiter in query mode the whole first chunk is emitted as one token; any
          // input past 1024 chars is then scanned directly from the input.
          if (this.alwaysPrefix) {
            // -> always prefixed
            this.prefixLength = s.length();
            this.finalOffset = this.prefixLength;
            termAtt.append(s);
            offsetAtt.setOffset(correctOffset(0), correctOffset(s.length()));
            typeAtt.setType("<ALPHANUM>");
            return true;
          }
          // -> prefix is probably not present
          scanner.yyreset(new SequenceReader(new StringReader(s), this.input)); // the first 1k, then the rest of the input
          this.finalOffset = s.length();
        }
      }

      int tokenType = scanner.getNextToken();

      if (tokenType == StandardTokenizerImpl.YYEOF) {
          return false;
      }

      scanner.getText(termAtt);
      int start = scanner.yychar();
      // Scanner positions are relative to the text after the delimiter. With delimiter ":" and
      // "ab:cd", the token "cd" has yychar 0 and so gets offsets 3 to 5.
      if (this.prefixLength >= 0)
        start += this.prefixLength + this.delimiter.length(); // skip off the prefix and delimiter
      this.finalOffset = correctOffset(start + termAtt.length());
      offsetAtt.setOffset(correctOffset(start), finalOffset);
      typeAtt.setType(StandardTokenizer.TOKEN_TYPES[tokenType]);
      return true;
    }

    @Override
    public void end() throws IOException {
      super.end();
      // set final offset
      if (this.finalOffset >= 0)
        offsetAtt.setOffset(this.finalOffset, this.finalOffset);
    }

    @Override
    public void close() throws IOException {
      super.close();
      scanner.yyreset(input);
      delimiterSearched = false;
      // prefixLength and finalOffset are only cleared here, not in reset, so a stream must be
      // closed before it is reused.
      this.prefixLength = -1;
      this.finalOffset = -1;
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      scanner.yyreset(input);
      delimiterSearched = false;
    }

  }

  /**
   * Modified version of org.apache.lucene.analysis.core.LetterTokenizer that outputs the
   * letters and digits before the file extension, then the extension itself as a single token.
   * Eg. (Resume for the China-Export.docx) will tokenize as (Resume for the China Export .docx)
   * 
   */
  private static final class FilenameTokenizer extends Tokenizer {
    private int offset = 0, bufferIndex=0, dataLen=0, finalOffset=0;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private static final int BUFFER_SIZE = 8192;
    private final CharacterUtils.CharacterBuffer ioBuffer = CharacterUtils.newCharacterBuffer(BUFFER_SIZE);

    private int extensionOffset = -1;
    private int extensionLength = -1;
    private boolean extensionReached = false;
    private boolean extensionDone = false;

    /** Called on each token character to normalize it before it is added to the
     * token.  The default implementation does nothing.  Subclasses may use this
     * to, e.g., lowercase tokens. */
    int normalize(int c) {
      return c;
    }

    @Override
    public boolean incrementToken() throws IOException {
      clearAttributes();
      int length = 0;
      int start = -1; // this variable is always initialized
      int end = -1;
      char[] buffer = termAtt.buffer();

      // Emit the extension as the last token
      boolean extensionAtStart = false;
      if(extensionReached && !extensionDone){
        // Grows the term buffer so the extension's chars fit.
        if(extensionLength >= buffer.length-1) buffer = termAtt.resizeBuffer(extensionLength);
        for(int i=extensionOffset; i<extensionOffset+extensionLength;i++){
         int c = Character.codePointAt(ioBuffer.getBuffer(), i, ioBuffer.getLength());
          length += Character.toChars(normalize(c), buffer, length);
        }
        termAtt.setLength(extensionLength);
        offsetAtt.setOffset(correctOffset(extensionOffset), finalOffset = correctOffset(extensionOffset+extensionLength));
        extensionDone = true;
        return true;
      }

      while(true) {
        if (bufferIndex >= dataLen) {
          // Once the name part is used up and an extension is pending, the current token is
          // returned first and the extension is emitted on the next call.
          if(extensionOffset != -1 && !extensionDone){
            extensionReached = true;
            break;
          }

          offset += dataLen;
          CharacterUtils.fill(ioBuffer, input); // read supplementary char aware with CharacterUtils
          if (ioBuffer.getLength() == 0) {
            dataLen = 0; // so next offset += dataLen won't decrement offset
            if (length > 0) {
              break;
            } else {
              // If the extension was already emitted, finalOffset keeps its end offset.
              if(!extensionDone)
                finalOffset = correctOffset(offset);
              return false;
            }
          }
          dataLen = ioBuffer.getLength();
          bufferIndex = 0;
          // Extension detection only runs on a fill shorter than BUFFER_SIZE. For input under 8192
          // chars that is the single read of the whole name.
          if(dataLen < BUFFER_SIZE){ 
            // this optimization only happen once if file loaded on one char array of size dataLen

            //looking backwards
            for (int i = dataLen -1; i >= 0 ; i--){
              final int c = Character.codePointAt(ioBuffer.getBuffer(), i, ioBuffer.getLength());
              // Scanning backwards finds the last dot, so for "a.tar.gz" the extension is ".gz".
              if(c == '.'){
                if(i == dataLen - 1) break; // if point is last character
                // A leading dot that is the only dot, as in ".htaccess", makes every char a token
                // char for this call, so the whole name comes out as one token with no separate
                // extension.
                if(i == 0){ //  if file starts with a point  
                  extensionAtStart = true;
                  extensionDone = true;
                }else{
                  extensionOffset = i;
                  extensionLength = dataLen - i;
                  // Truncating dataLen makes the main loop stop at the dot. For "Resume for the
                  // China-Export.docx" the extension starts at 27 with length 5, and dataLen drops
                  // from 32 to 27.
                  dataLen = i;
                }
                break;
              }
            }
          }
        }

        final int c = Character.codePointAt(ioBuffer.getBuffer(), bufferIndex, ioBuffer.getLength());  
        final int charCount = Character.charCount(c);
        bufferIndex += charCount;

        // as filenames contain numbers, digits are token chars too
        if (Character.isLetterOrDigit(c) || extensionAtStart) {               // if it's a token char
          if (length == 0) {                // start of token
            start = offset + bufferIndex - charCount;
            end = start;

          } else if (length >= buffer.length-1) { // check if a supplementary could run out of bounds
            buffer = termAtt.resizeBuffer(2+length); // make sure a supplementary fits in the buffer
          }
          end += charCount;
          length += Character.toChars(normalize(c), buffer, length); // buffer it, normalized

        } else if (length > 0)             // at non-Letter w/ chars
          break;                           // return 'em
      }

      // Reached when the name part ends on non-token chars with an extension still pending; the
      // recursive call emits the extension.
      if(start == -1) return incrementToken();

      termAtt.setLength(length);

      offsetAtt.setOffset(correctOffset(start), finalOffset = correctOffset(end));
      return true;

    }

    @Override
    public void end() throws IOException {
      super.end();
      // set final offset
      offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      bufferIndex = 0;
      offset = 0;
      dataLen = 0;
      finalOffset = 0;
      ioBuffer.reset(); // make sure to reset the IO buffer!!
      extensionLength = -1;
      extensionOffset = -1;
      extensionReached = false;
      extensionDone = false;
    }
  }


}
