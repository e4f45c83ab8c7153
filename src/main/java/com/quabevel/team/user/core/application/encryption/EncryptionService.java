/*
 * Hashes passwords with PBKDF2 using HMAC-SHA1 and checks candidates against stored hashes.
 * Hashing a new password draws a random 32-byte salt. It derives a 256-bit key with 10000
 * iterations and stores both hash and salt as Base64 text. Matching decodes the stored salt,
 * re-derives the hash of the candidate with it, and compares the raw bytes using
 * MessageDigest.isEqual.
 */
package com.quabevel.team.user.core.application.encryption;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.team.user.core.domain.model.identity.EncryptedPassword;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

public class EncryptionService {
    /**
     * 256 bits divided by 8 bits per byte gives 32 salt bytes, which encode to 44 Base64
     * characters.
     */
    private static final int SALT_SIZE = 256 / Byte.SIZE;
    private static final int KEY_LENGTH = 256;
    private static final int ITERATION_COUNT = 10000;
    private final SecretKeyFactory secretKeyFactory;

    @SneakyThrows
    public EncryptionService() {
        // getInstance declares a checked NoSuchAlgorithmException, and SneakyThrows rethrows it
        // from the constructor without wrapping.
        secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    }

    public EncryptedPassword encryptedPassword(String plainTextPassword) {
        return encryptedPassword(plainTextPassword, generateSalt());
    }

    /**
     * A null stored password or null candidate makes Guava's checkNotNull throw
     * NullPointerException before any decoding.
     */
    public boolean passwordsMatch(EncryptedPassword storedPassword, String targetPassword) {
        Preconditions.checkNotNull(storedPassword);
        Preconditions.checkNotNull(targetPassword);

        Base64.Decoder decoder = Base64.getDecoder();
        byte[] encryptedTarget = hashedPassword(targetPassword, decoder.decode(storedPassword.getSalt()));

        // The stored hash is Base64-decoded back to its 32 raw bytes so both sides are compared as
        // bytes, not as encoded strings.
        return MessageDigest.isEqual(decoder.decode(storedPassword.getPassword().getBytes(StandardCharsets.UTF_8)),
                encryptedTarget);
    }

    /**
     * Package-private overload with a caller-supplied salt; the same password and salt always give
     * the same Base64 hash.
     */
    EncryptedPassword encryptedPassword(String plainTextPassword, byte[] salt) {
        byte[] hash = hashedPassword(plainTextPassword, salt);

        Base64.Encoder encoder = Base64.getEncoder();
        return new EncryptedPassword(encoder.encodeToString(hash), encoder.encodeToString(salt));
    }

    private static byte[] generateSalt() {
        byte[] salt = new byte[SALT_SIZE];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        return salt;
    }

    private byte[] hashedPassword(String plainTextPassword, byte[] salt) {
        try {
            // The key length is given in bits, so 256 yields a 32-byte encoded hash.
            KeySpec spec = new PBEKeySpec(plainTextPassword.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            return secretKeyFactory.generateSecret(spec).getEncoded();
        } catch (InvalidKeySpecException e) {
            throw new QuabevelRuntimeException("Could not encrypt password", e);
        }
    }

}
