// Stand-in for org.obvavik.flint.content.ContentTranslatorFactory (the maker's library): translators by media type.
package org.obvavik.flint.content;

import java.util.Collection;
import org.jspecify.annotations.Nullable;

/** Creates the translators for a set of media types. */
public interface ContentTranslatorFactory {

  /** @return the translator for the media type, or null when unsupported. */
  @Nullable ContentTranslator createTranslator(@Nullable String mediaType);

  /** @return the media types this factory handles. */
  Collection<String> getMimeTypesSupported();
}
