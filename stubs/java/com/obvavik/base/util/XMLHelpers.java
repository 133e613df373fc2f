// Stand-in for com.obvavik.base.util.XMLHelpers (the server's framework): safe XML parsing helpers.
package com.obvavik.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Static XML helpers. */
public final class XMLHelpers {

  private XMLHelpers() {}

  /**
   * @return a namespace-aware, non-validating SAX reader that resolves no external entity or DTD
   * @throws SAXException if the reader could not be created
   */
  public static XMLReader safeXMLReader() throws SAXException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(false);
      factory.setXIncludeAware(false);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new SAXException("Unable to create XML reader", ex);
    }
  }

  /**
   * Checks that the XML is well-formed.
   *
   * @param xml the XML bytes (closed by the parser)
   * @return the error messages ("line:column: message"), empty when well-formed
   */
  public static List<String> validateWellFormednessReturnErrors(InputStream xml) {
    List<String> errors = new ArrayList<>();
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(new DefaultHandler());
      reader.setErrorHandler(new ErrorHandler() {
        @Override
        public void warning(SAXParseException ex) {
          // warnings do not affect well-formedness
        }
        @Override
        public void error(SAXParseException ex) {
          errors.add(toMessage(ex));
        }
        @Override
        public void fatalError(SAXParseException ex) throws SAXException {
          errors.add(toMessage(ex));
          throw ex;
        }
      });
      reader.parse(new InputSource(xml));
    } catch (SAXParseException ex) {
      if (errors.isEmpty()) errors.add(toMessage(ex));
    } catch (SAXException | IOException ex) {
      errors.add(String.valueOf(ex.getMessage()));
    }
    return errors;
  }

  private static String toMessage(SAXParseException ex) {
    return ex.getLineNumber() + ":" + ex.getColumnNumber() + ": " + ex.getMessage();
  }
}
