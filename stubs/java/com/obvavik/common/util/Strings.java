// Stand-in for com.obvavik.common.util.Strings (the server's common library): string splitting and tests.
package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** String utilities. */
public final class Strings {

  private Strings() {
  }

  /** Splits on a character, keeping empty tokens (trailing ones too): "a,,b," gives [a, "", b, ""]. */
  public static String[] split(String s, char sep) {
    List<String> tokens = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == sep) {
        tokens.add(s.substring(start, i));
        start = i + 1;
      }
    }
    tokens.add(s.substring(start));
    return tokens.toArray(new String[0]);
  }

  /**
   * Splits like {@link #split(String, char)}, but a separator preceded by the escape character does not
   * split; escape characters are removed (an escaped escape gives one escape character).
   */
  public static String[] split(String s, char sep, char escape) {
    return split(s, sep, escape, true);
  }

  /**
   * Splits like {@link #split(String, char, char)}; when removeEscape is false the escape characters are
   * kept in the tokens, so the tokens can be split again. Returns null for a null string.
   */
  public static String @Nullable [] split(@Nullable String s, char sep, char escape, boolean removeEscape) {
    if (s == null) return null;
    List<String> tokens = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == escape && i + 1 < s.length()) {
        if (!removeEscape) token.append(c);
        token.append(s.charAt(++i));
      } else if (c == sep) {
        tokens.add(token.toString());
        token.setLength(0);
      } else {
        token.append(c);
      }
    }
    tokens.add(token.toString());
    return tokens.toArray(new String[0]);
  }

  /** @return true if s is null or empty. */
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  /** @return true if s is not empty and all its characters are ASCII digits. */
  public static boolean isDigits(@Nullable String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < '0' || c > '9') return false;
    }
    return true;
  }
}
