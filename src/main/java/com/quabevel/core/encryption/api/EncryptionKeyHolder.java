/*
 * Derives the process-wide AES key from configured text and keeps it in a volatile static field,
 * so every thread sees a key set at start-up. getKey is package-private, serves Encryptor, and
 * fails until setEncryptionKey has run.
 */
package com.quabevel.core.encryption.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Holds the application's AES key, set once from the configuration at start-up. */
public final class EncryptionKeyHolder {

  private static volatile SecretKey key;

  private EncryptionKeyHolder() {
  }

  /** Any non-blank text serves: its SHA-256 digest is the 256-bit AES key. */
  public static void setEncryptionKey(String encryptionKey) {
    if (encryptionKey == null || encryptionKey.isBlank()) {
      throw new IllegalArgumentException("The encryption key must not be blank");
    }
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
      // Calling this again replaces the key, and data encrypted under the old key then fails to
      // decrypt.
      key = new SecretKeySpec(digest, "AES");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is required of every Java platform", e);
    }
  }

  static SecretKey getKey() {
    var current = key;
    if (current == null) {
      throw new IllegalStateException("The encryption key has not been set");
    }
    return current;
  }
}
