/*
 * Keeps the current user id and optional token id per thread inside one shared singleton; each
 * thread reads only what it set.
 */
package com.quabevel.team.user.core.domain.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * This tracks identity of the current user in an execution context. Add helper methods as needed.
 */
@Singleton
public class AuthContext {

    private final ThreadLocal<String> userId = new ThreadLocal<>();
    private final ThreadLocal<String> tokenId = new ThreadLocal<>();

    @Inject
    public AuthContext() {
    }

    public void init(String userId) {
        this.userId.set(userId);
        // Drops a token left by an earlier init on this thread.
        this.tokenId.remove();
    }

    public void init(String userId, String tokenId) {
        this.userId.set(userId);
        this.tokenId.set(tokenId);
    }

    /**
     * Pooled threads keep their values until this runs.
     */
    public void reset() {
        userId.remove();
        tokenId.remove();
    }

    public String authenticatedUser() {
        return userId.get();
    }

    public String authenticatedUserTokenId() {
        return tokenId.get();
    }

}
