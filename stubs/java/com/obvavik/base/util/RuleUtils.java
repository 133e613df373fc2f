// Stand-in for com.obvavik.base.util.RuleUtils (the server's framework): helpers shared by the rules.
package com.obvavik.base.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Static helpers shared by the rules. */
public final class RuleUtils {

  private RuleUtils() {}

  /**
   * URL-encodes a decoded file path the way paths are stored: each segment is form-encoded in UTF-8,
   * with spaces as {@code %20}; {@code /} is kept.
   *
   * @param decodedPath the decoded path, e.g. "/ps/acme/docs/release notes.psml"
   * @return the encoded path, e.g. "/ps/acme/docs/release%20notes.psml"
   */
  public static String urlEncodeFilepath(String decodedPath) {
    StringBuilder out = new StringBuilder(decodedPath.length() + 16);
    String[] segments = decodedPath.split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      if (i > 0) out.append('/');
      out.append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return out.toString();
  }
}
