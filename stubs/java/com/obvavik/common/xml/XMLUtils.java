// Stand-in for com.obvavik.common.xml.XMLUtils (the server's common library): XML escaping.
package com.obvavik.common.xml;

import java.util.regex.Pattern;
import org.jspecify.annotations.Nullable;

/** XML string utilities. */
public final class XMLUtils {

  private static final Pattern DECLARATION = Pattern.compile("^\\uFEFF?\\s*<\\?xml\\s[^>]*\\?>\\s*");

  private XMLUtils() {
  }

  /** @return the text with &amp;, &lt; and &gt; escaped; "" for null. */
  public static String escapeText(@Nullable String s) {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** @return the value escaped for a double-quoted attribute; "" for null. */
  public static String escapeAttValue(@Nullable String s) {
    if (s == null) return "";
    return escapeText(s).replace("\"", "&quot;").replace("\n", "&#xA;").replace("\r", "&#xD;").replace("\t", "&#x9;");
  }

  /** @return the XML without its leading XML declaration. */
  public static String removeXMLDeclaration(String xml) {
    return DECLARATION.matcher(xml).replaceFirst("");
  }
}
