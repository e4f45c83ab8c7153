/*
 * Encrypts and decrypts byte arrays with AES-GCM, fetching the key from EncryptionKeyHolder on
 * every call, so both fail with IllegalStateException until the key is set. The output is 28 bytes
 * longer than the input, 12 of IV and 16 of tag, so 5 plain bytes give 33.
 */
package com.quabevel.core.encryption.api;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with the key from {@link EncryptionKeyHolder}. The output is a random 12-byte IV
 * followed by the cipher text and its tag, so equal inputs give different outputs.
 */
public final class Encryptor {

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private Encryptor() {
  }

  public static byte[] encrypt(byte[] plain) {
    try {
      var iv = new byte[IV_LENGTH];
      // A fresh IV per call matters because GCM must never reuse an IV with the same key.
      RANDOM.nextBytes(iv);
      var cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, EncryptionKeyHolder.getKey(), new GCMParameterSpec(TAG_BITS, iv));
      var encrypted = cipher.doFinal(plain);
      return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not encrypt", e);
    }
  }

  /** Fails when the data was not written by {@link #encrypt} with the same key. */
  public static byte[] decrypt(byte[] encrypted) {
    if (encrypted.length < IV_LENGTH) {
      throw new IllegalArgumentException("Not encrypted data: too short");
    }
    try {
      var cipher = Cipher.getInstance(TRANSFORMATION);
      // The IV is read back from the first 12 bytes, where encrypt put it.
      cipher.init(Cipher.DECRYPT_MODE, EncryptionKeyHolder.getKey(),
          new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
      // doFinal checks the tag over the remaining bytes, so tampered data or a different key fails
      // instead of returning wrong plain text.
      return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not decrypt: wrong key or damaged data", e);
    }
  }
}
