/*
 * Carries the outcome of JwtService.introspect in one of three shapes. It is either a verified
 * Quabevel token whose activity comes from the caller's check, an expired Quabevel token that is
 * never active, or a foreign or unreadable token with every field null or false.
 * AccessTokenService caches these objects, so active reflects the state at introspection time
 * while isExpired reads the clock on each call.
 */
package com.quabevel.team.user.core.domain.model.identity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.Objects;

/**
 * Result object for token introspection.
 */
@SuppressWarnings("unused")
public class TokenIntrospectionResult {
    private final String tokenId;
    private final boolean quabevelToken;
    private final boolean active;
    private final String userId;
    /**
     * Expiry in epoch seconds. Null when the token carries none or is not an Quabevel token.
     */
    private final Long exp;

    public TokenIntrospectionResult(String tokenId,
                                    boolean quabevelToken,
                                    boolean active,
                                    String userId,
                                    Long exp) {
        this.tokenId = tokenId;
        this.quabevelToken = quabevelToken;
        this.active = active;
        this.userId = userId;
        this.exp = exp;
    }

    /**
     * Requires both flags; the public constructor allows active without quabevelToken, and this
     * check rejects that case.
     */
    @JsonIgnore
    public boolean isValid() {
        return isActive() && isQuabevelToken();
    }

    /**
     * JsonIgnore keeps these derived checks out of the serialized form.
     */
    @JsonIgnore
    public boolean isExpired() {
        // A null exp never counts as expired; with exp 1000, the result counts as expired once the
        // clock passes second 1000.
        return Objects.nonNull(exp) && Instant.now().isAfter(Instant.ofEpochSecond(exp));
    }

    //region Convenience constructors
    static TokenIntrospectionResult quabevelToken(String tokenId,
                                                 boolean active,
                                                 String userId,
                                                 Long exp) {
        return new TokenIntrospectionResult(tokenId, true, active, userId, exp);
    }

    /**
     * An Quabevel token whose expiry has been reached: structurally sound, never usable.
     */
    static TokenIntrospectionResult expiredQuabevelToken(String tokenId, String userId, Long exp) {
        return new TokenIntrospectionResult(tokenId, true, false, userId, exp);
    }

    static TokenIntrospectionResult notQuabevelToken() {
        return new TokenIntrospectionResult(null, false, false, null, null);
    }
    //endregion

    //region Getters

    public String getTokenId() {
        return tokenId;
    }

    public boolean isQuabevelToken() {
        return quabevelToken;
    }

    public boolean isActive() {
        return active;
    }

    public String getUserId() {
        return userId;
    }

    public Long getExp() {
        return exp;
    }
    //endregion
}
