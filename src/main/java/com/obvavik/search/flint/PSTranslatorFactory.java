/*
 * Builds a lookup from media type to content translator when it is constructed, and
 * createTranslator then only reads that lookup. Each property in the index settings maps a media
 * type to a translator class name. That class is loaded by reflection and wrapped in
 * PSTranslatorWrapper. After that, the comment, task and URL media types get wrappers with no
 * inner translator.
 */
package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.flint.content.ContentTranslatorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for the various content translator supported and loaded from the configuration.
 *
 */
public final class PSTranslatorFactory implements ContentTranslatorFactory {

  public static final int MAX_INDEXING_SIZE = 30000000;

  /**
   * Flint factory logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSTranslatorFactory.class);

  /**
   * Keyed by media type. Every value is a PSTranslatorWrapper, so each translator's output is
   * framed in an index-data element.
   */
  private final Map<String, ContentTranslator> translators = new ConcurrentHashMap<>();

  /**
   * Default constructor for the factory.
   */
  public PSTranslatorFactory() {
    // Each entry reads as mediaType=fully.qualified.ClassName.
    Properties mapping = Settings.getProperties(SettingsFile.INDEX);
    for (Map.Entry<?,?> property : mapping.entrySet()) {
      String mediaType = property.getKey().toString();
      String className = property.getValue().toString();
      // A class that cannot be loaded or built gives null, so its media type is left out and not
      // supported.
      ContentTranslator translator = toTranslator(mediaType, className);
      if (translator != null) {
        this.translators.put(mediaType, translator);
      }
    }
    // Special cases for comments, tasks and urls
    this.translators.put(Constants.COMMENT_MIME_TYPE, new PSTranslatorWrapper(Constants.COMMENT_MIME_TYPE));
    // These three entries are added after the configured ones, so they replace any configured
    // translator for the same media types.
    this.translators.put(Constants.TASK_MIME_TYPE, new PSTranslatorWrapper(Constants.TASK_MIME_TYPE));
    this.translators.put(Constants.URL_MIME_TYPE, new PSTranslatorWrapper(Constants.URL_MIME_TYPE));
  }

  /**
   * Returns the translator for the specified media type.
   */
  public @Nullable ContentTranslator createTranslator(@Nullable String mediaType) {
    // ConcurrentHashMap.get throws on a null key, so a null media type is turned away here
    // instead.
    if (mediaType == null) return null;
    return this.translators.get(mediaType);
  }

  /**
   * @return The MIME Types supported. Never <code>null</code>.
   */
  public Collection<String> getMimeTypesSupported() {
    // A read-only view over the live key set, so later changes to the map show through it.
    return Collections.unmodifiableCollection(this.translators.keySet());
  }

  /**
   * Any reflection failure is logged with the class name, and null is returned instead of being
   * thrown, so one bad setting does not stop the factory from being built.
   */
  private static @Nullable ContentTranslator toTranslator(String mediatype, String className) {
    try {
      Class<?> translatorClass = Class.forName(className);
      // Needs a no-argument constructor. A non-public one leads to IllegalAccessException when
      // newInstance is called.
      ContentTranslator translator = (ContentTranslator)translatorClass.getDeclaredConstructor().newInstance();
      return new PSTranslatorWrapper(mediatype, translator);
    } catch (NoSuchMethodException ex) {
      LOGGER.error("Unable to find default constructor for ContentTranslator {}", className, ex);
    } catch (InvocationTargetException ex) {
      LOGGER.error("Failed to invoke constructor for ContentTranslator {}", className, ex);
    } catch (ClassCastException ex) {
      LOGGER.error("Failed to cast {} to ContentTranslator", className, ex);
    } catch (InstantiationException | LinkageError ex) {
      LOGGER.error("Failed to instantiate ContentTranslator {}", className, ex);
    } catch (IllegalAccessException ex) {
      LOGGER.error("Failed to access ContentTranslator class {}", className, ex);
    } catch (ClassNotFoundException ex) {
      LOGGER.error("ContentTranslator class {} not found", className, ex);
    }
    return null;
  }

}
