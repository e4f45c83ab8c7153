/*
 * Makes the PKCE pair for a sign-in: a random verifier the caller keeps, and its SHA-256
 * challenge, which goes into the authorization URL.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Proof Key for Code Exchange (RFC 7636) with the S256 method.
 */
final class FoundryPkce {

    private static final SecureRandom RANDOM = new SecureRandom();

    private FoundryPkce() {
    }

    /** 32 random bytes, base64url without padding: 43 characters. */
    static String newVerifier() {
        var bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String challengeFor(String verifier) {
        try {
            // A verifier made by newVerifier is base64url text, hence pure ASCII, so US_ASCII
            // turns it into bytes one for one.
            var digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
