// Stand-in for the Facebook SDK's internal utilities (not rebuilt): the SHA-1 helper.
package com.facebook.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utility {
  private Utility() {
  }

  /** Lower-case hex SHA-1 of the UTF-8 text; null if SHA-1 is unavailable. */
  public static String sha1hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }
}
