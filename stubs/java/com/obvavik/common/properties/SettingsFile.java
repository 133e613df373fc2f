// Stand-in for com.obvavik.common.properties.SettingsFile (the server's common library): the settings files.
package com.obvavik.common.properties;

/** A settings file: WEB-INF/config/&lt;name&gt;.properties under the webapp root. */
public enum SettingsFile {

  /** Group settings: group.properties. */
  GROUP("group"),

  /** Index translators (media type = ContentTranslator class): index.properties. */
  INDEX("index");

  private final String name;

  SettingsFile(String name) {
    this.name = name;
  }

  /** @return the file name, e.g. "index.properties". */
  public String getFileName() {
    return this.name + ".properties";
  }
}
