/*
 * Holds the raw HMAC key bytes that JwtService turns into a signing key for issuing and verifying
 * tokens.
 */
package com.quabevel.team.user.core.domain.model.identity;

import java.beans.ConstructorProperties;

public final class JwtSecret {

    private byte[] key;

    @SuppressWarnings("unused")
    private JwtSecret() {
    }

    @ConstructorProperties("key")
    public JwtSecret(final byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return this.key;
    }
}
