/*
 * Validates and revokes access tokens, keeping a concurrent cache of introspection results, keyed
 * by the raw JWT string, in front of AccessTokenRepository. Introspection goes through JwtService,
 * which verifies the signature and calls isTokenValid to ask whether the stored token is present,
 * unrevoked and unexpired. Only active results are cached, and a cached result is returned as it
 * is. Revoking a token therefore means evicting its cache entry as well as deleting its stored
 * row, and each removal method evicts from the cache before it touches the repository.
 */
package com.quabevel.team.user.core.domain.model.identity;

import com.quabevel.pro.shared.api.CollectionFactory;
import com.quabevel.pro.tx.Transactional;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Service that handles operations over access tokens.
 */
public class AccessTokenService {
    private final JwtService jwtService;
    private final AccessTokenRepository accessTokenRepository;
    /**
     * Shared map obtained from CollectionFactory under a fixed name; it holds only results whose
     * isActive was true when they were stored.
     */
    private final Map<String, TokenIntrospectionResult> cache;

    @Inject
    public AccessTokenService(JwtService jwtService,
                              AccessTokenRepository accessTokenRepository,
                              CollectionFactory collectionFactory) {
        this.jwtService = jwtService;
        this.accessTokenRepository = accessTokenRepository;
        this.cache = collectionFactory.getConcurrentMap("AccessTokenService/cache", String.class,
                                                        TokenIntrospectionResult.class);
    }

    /**
     * Introspects a token, checking its validity.
     *
     * @param token the JWT raw token
     * @return the token introspection result
     */
    @Transactional
    public TokenIntrospectionResult introspectToken(String token) {
        if (token == null) {
            return null;
        }
        // A hit skips both signature verification and the repository lookup, so a token revoked or
        // expired after caching still reads as active until its entry is evicted.
        TokenIntrospectionResult introspectionResult = cache.get(token);
        if (introspectionResult == null) {
            introspectionResult = jwtService.introspect(token, this::isTokenValid);
            // Inactive and foreign-token results are not cached, so each such lookup verifies the
            // token and queries the repository again.
            if (introspectionResult.isActive()) {
                cache.put(token, introspectionResult);
            }
        }

        return introspectionResult;
    }

    /**
     * Removes a given token.
     *
     * @param token the JWT raw token
     * @return the token introspection result
     */
    @Transactional
    public TokenIntrospectionResult remove(String token) {
        if (token == null) {
            return null;
        }
        // A cached result is reused, so the token is deleted without new introspection; otherwise
        // introspection resolves the token id and checks it against the repository along the way.
        TokenIntrospectionResult tokenIntrospectionResult = cache.remove(token);
        if (tokenIntrospectionResult == null) {
            tokenIntrospectionResult = jwtService.introspect(token, this::isTokenValid);
        }
        removePersistedToken(tokenIntrospectionResult);
        return tokenIntrospectionResult;
    }

    /**
     * Removes a given token if present, by using a pre-existing introspection result.
     *
     * @param token                   the JWT raw token
     * @param tokenIntrospectionResult the result of token introspection obtained before, may be null
     */
    @Transactional
    public void remove(String token, @Nullable TokenIntrospectionResult tokenIntrospectionResult) {
        if (token == null) {
            return;
        }
        // With a null result only the cache entry is removed and the stored token row stays.
        cache.remove(token);
        removePersistedToken(tokenIntrospectionResult);
    }

    /**
     * A foreign token yields a null token id and leaves the repository untouched; an expired
     * Quabevel token still carries its id and is deleted.
     */
    private void removePersistedToken(@Nullable TokenIntrospectionResult tokenIntrospectionResult) {
        // lets remove this token if it is in the DB
        if (tokenIntrospectionResult != null && tokenIntrospectionResult.getTokenId() != null) {
            accessTokenRepository.removeToken(tokenIntrospectionResult.getTokenId());
        }
    }

    public void removeAllUserTokens(String userId) {
        removeAllUserTokensFromCacheExcept(userId, null);
        accessTokenRepository.removeTokensByUserId(userId);
    }

    public void removeAllUserTokensExcept(String userId, String exceptTokenId) {
        removeAllUserTokensFromCacheExcept(userId, exceptTokenId);
        accessTokenRepository.removeTokensByUserIdExceptTokens(userId, exceptTokenId);
    }

    private void removeAllUserTokensFromCacheExcept(String userId, @Nullable String exceptTokenId) {
        // Walks a read-only view of the cache while removing through the cache itself. Entries
        // match on the user id captured at introspection, and exceptTokenId spares the one entry
        // whose token id equals it; a null exceptTokenId spares no entry that has an id.
        Map<String, TokenIntrospectionResult> cachedIntrospectionResults = Collections.unmodifiableMap(cache);
        cachedIntrospectionResults.forEach((token, introspectionResult) -> {
            boolean mustBeRemoved = Objects.nonNull(introspectionResult)
                    && Objects.equals(introspectionResult.getUserId(), userId)
                    && !Objects.equals(introspectionResult.getTokenId(), exceptTokenId);
            if (mustBeRemoved) {
                cache.remove(token);
            }
        });
    }


    /**
     * Callback given to JwtService: true only when the stored token exists and is neither revoked
     * nor expired.
     */
    private boolean isTokenValid(String tokenId) {
        return accessTokenRepository.getTokenById(tokenId)
                                    .filter(t -> !t.isRevoked() && !t.expired())
                                    .isPresent();
    }

}
