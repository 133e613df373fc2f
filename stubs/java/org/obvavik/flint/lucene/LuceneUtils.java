// Stand-in for org.obvavik.flint.lucene.LuceneUtils (the maker's library): conversions to and from Lucene.
package org.obvavik.flint.lucene;

import java.util.Locale;
import org.apache.lucene.document.DateTools;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.FlintField;

/** Conversions between flint and Lucene values. */
public final class LuceneUtils {

  private LuceneUtils() {
  }

  /** @return the Lucene resolution with the same name, null for null. */
  public static DateTools.@Nullable Resolution toResolution(FlintField.@Nullable Resolution resolution) {
    return resolution == null ? null : DateTools.Resolution.valueOf(resolution.name());
  }

  /** @return the constant named by an XML attribute value ("sorted-numeric" -> SORTED_NUMERIC); null if none. */
  public static <E extends Enum<E>> @Nullable E toEnum(Class<E> type, @Nullable String value) {
    if (value == null || value.isEmpty()) return null;
    try {
      return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /** @return the XML attribute value of a constant (SORTED_NUMERIC -> "sorted-numeric"); null for null. */
  public static @Nullable String toName(@Nullable Enum<?> value) {
    return value == null ? null : value.name().toLowerCase(Locale.ROOT).replace('_', '-');
  }
}
