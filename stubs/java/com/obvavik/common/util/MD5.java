// Stand-in for com.obvavik.common.util.MD5 (the server's common library): MD5 hex digests.
package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** MD5 digests. */
public final class MD5 {

  private MD5() {
  }

  /** @return the lower-case hex MD5 digest of the UTF-8 bytes of s. */
  public static String hash(String s) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException("MD5 is not available", ex);
    }
  }
}
