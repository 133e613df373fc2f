// Stand-in for com.obvavik.common.properties.Settings (the server's common library): webapp root and settings files.
package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server settings: the webapp root and the properties files under WEB-INF/config. */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** The version of the index format: groups indexed with another version need reindexing. */
  public static final Integer CURRENT_INDEX_VERSION = 7;

  private Settings() {
  }

  /** @return the absolute path of the webapp root: system property "obvavik.webapp", default src/main/webapp. */
  public static String getContextPath() {
    return new File(System.getProperty("obvavik.webapp", "src/main/webapp")).getAbsolutePath();
  }

  /** @return the properties of a settings file (read on each call), empty if it is missing. */
  public static Properties getProperties(SettingsFile file) {
    return load(new File(getContextPath(), "WEB-INF/config/" + file.getFileName()));
  }

  /** @return a value from a settings file, or the default. */
  public static String getString(SettingsFile file, String key, String defaultValue) {
    return getProperties(file).getProperty(key, defaultValue);
  }

  /** Loads a properties file, empty if missing or unreadable. */
  static Properties load(File f) {
    Properties p = new Properties();
    if (f.isFile()) {
      try (InputStream in = Files.newInputStream(f.toPath())) {
        p.load(in);
      } catch (IOException ex) {
        LOGGER.error("Unable to read settings {}", f, ex);
      }
    }
    return p;
  }
}
