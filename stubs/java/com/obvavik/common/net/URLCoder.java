// Stand-in for com.obvavik.common.net.URLCoder (the server's common library): URL path decoding.
package com.obvavik.common.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** URL coding for paths. */
public final class URLCoder {

  private URLCoder() {
  }

  /** @return the percent-decoded path (UTF-8); a '+' stays a plus. */
  public static String decode(String s) {
    return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
