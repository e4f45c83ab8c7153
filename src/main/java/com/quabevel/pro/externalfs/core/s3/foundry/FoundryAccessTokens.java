package com.quabevel.pro.externalfs.core.s3.foundry;

import com.google.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Foundry access tokens held in memory, keyed per connection, user, stack and
 * third-party application.
 */
@Singleton
public class FoundryAccessTokens {

    /** Treat a token as expired slightly before it actually is, to avoid racing the boundary. */
    private static final Duration EXPIRY_MARGIN = Duration.ofMinutes(2);
    private static final int MAX_CACHED = 512;

    // Access-ordered and bounded to MAX_CACHED entries: once a write pushes the map past
    // the bound, the least recently accessed entry is evicted.
    private final Map<Key, FoundryOAuthClient.Tokens> tokens =
        Collections.synchronizedMap(new LinkedHashMap<Key, FoundryOAuthClient.Tokens>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key, FoundryOAuthClient.Tokens> eldest) {
                // With access order, the eldest entry is the least recently read or written key.
                // Adding the 513th distinct key evicts it.
                return size() > MAX_CACHED;
            }
        });

    /** The access token still considered valid for the key, or empty if absent or expired. */
    public Optional<String> valid(Key key) {
        var held = tokens.get(key);
        if (held == null) {
            return Optional.empty();
        }
        // With the two-minute margin, a token expiring in 90 seconds is already reported as absent
        // and removed, so callers fetch a fresh one.
        if (Instant.now().isAfter(held.expiresAt().minus(EXPIRY_MARGIN))) {
            // Drop the expired entry.
            tokens.remove(key);
            return Optional.empty();
        }
        return Optional.ofNullable(held.accessToken());
    }

    public void remember(Key key, FoundryOAuthClient.Tokens issued) {
        tokens.put(key, issued);
    }

    /** Drops all remembered tokens for a connection. */
    public void forget(@Nullable String connectionId) {
        if (connectionId == null) {
            return;
        }
        // Iterating a synchronized map's key set, as removeIf does, is not covered by the
        // wrapper's own locking, so the whole removal holds the map's lock.
        synchronized (tokens) {
            tokens.keySet().removeIf(key -> key.connectionId().equals(connectionId));
        }
    }

    /** A token is held per connection, user, stack and third-party application. */
    public record Key(String connectionId, String userId, String stackBaseUrl, String clientId) {}
}
