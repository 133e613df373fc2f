// Stand-in for com.obvavik.common.properties.GlobalSettings (the server's common library): WEB-INF/config/global.properties.
package com.obvavik.common.properties;

import java.io.File;
import java.util.Properties;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Global settings, read from WEB-INF/config/global.properties under the webapp root (missing = defaults). */
public final class GlobalSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettings.class);

  private GlobalSettings() {
  }

  private static Properties properties() {
    return Settings.load(new File(Settings.getContextPath(), "WEB-INF/config/global.properties"));
  }

  /** @return the integer value of the key, or the default if missing or not a number. */
  public static int getInt(String key, int defaultValue) {
    String v = properties().getProperty(key);
    if (v == null) return defaultValue;
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException ex) {
      LOGGER.warn("Global setting {} is not a number: {}", key, v);
      return defaultValue;
    }
  }

  /** @return the global template name (key "globalTemplate"), null if none. */
  public static @Nullable String getGlobalTemplate() {
    return properties().getProperty("globalTemplate");
  }

  /** @return the site prefix (key "sitePrefix"), default "/ps". */
  public static String getSitePrefix() {
    return properties().getProperty("sitePrefix", "/ps");
  }

  /** @return the servlet prefix (key "servletPrefix"), default "/ps/servlet". */
  public static String getServletPrefix() {
    return properties().getProperty("servletPrefix", "/ps/servlet");
  }
}
