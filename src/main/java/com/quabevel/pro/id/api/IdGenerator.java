package com.quabevel.pro.id.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public interface IdGenerator {
  int SHORT_LENGTH = 10;

  /**
   * Generates a new id.
   *
   * @return new id
   */
  String generate();

  /**
   * Generates a short SHA-256 hex hash of a new id, of length {@value SHORT_LENGTH}.
   *
   * @return new short hash based on a generated id
   */
  default String generateShort() {
    try {
      var md = MessageDigest.getInstance("SHA-256");
      var digest = md.digest(generate().getBytes(StandardCharsets.UTF_8));
      // SHA-256 gives 32 bytes, or 64 hex characters. Only the first 10 are kept, so two short ids
      // can collide even when the full ids differ.
      return HexFormat.of().formatHex(digest).substring(0, SHORT_LENGTH);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is required of every Java platform", e);
    }
  }
}
