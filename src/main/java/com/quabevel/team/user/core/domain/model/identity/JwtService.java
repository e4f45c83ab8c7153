package com.quabevel.team.user.core.domain.model.identity;

import com.google.inject.Inject;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.MissingClaimException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Function;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to handle JWT tokens (issuance, verification).
 */
public class JwtService {
    private static final Logger log = LoggerFactory.getLogger(JwtService.class);
    private static final String CLAIM_USER_ID = "userId";
    /**
     * Issued tokens carry this issuer and introspection requires it, so changing it invalidates
     * every token already issued.
     */
    private static final String ISS_TEAM = "Quabevel Team";
    private final JwtSecret jwtKey;

    @Inject
    public JwtService(JwtSecret jwtKey) {
        this.jwtKey = jwtKey;
    }

    /**
     * Generates a new JWT auth token.
     *
     * @param tokenId        the token ID (to be used as the JTI claim)
     * @param userId         the user ID
     * @param expirationDate expiration date, if set
     * @return a new JWT auth token as String
     */
    public String generateAuthToken(String tokenId, String userId, LocalDateTime expirationDate) {
        Date now = new Date();
        Date expDate = expirationDate != null ? Date.from(expirationDate.atZone(ZoneId.systemDefault()).toInstant()) : null;
        // Keys.hmacShaKeyFor throws for keys shorter than 256 bits and picks the HS algorithm from
        // the key length.
        SecretKey key = Keys.hmacShaKeyFor(jwtKey.getKey());
        return Jwts.builder()
                   .id(tokenId)
                   .issuer(ISS_TEAM)
                   .subject(userId)
                   .expiration(expDate)
                   .issuedAt(now)
                   .notBefore(now)
                   .claim(CLAIM_USER_ID, userId)
                   .signWith(key)
                   .compact();
    }

    /**
     * Performs introspection of a JWT token.
     *
     * @param jwtString         the JWT token string to introspect.
     * @param activityRetriever function that determines whether a given token is still active or not. It is given
     *                          the token id as single parameter.
     * @return the token introspection result
     */
    TokenIntrospectionResult introspect(String jwtString, Function<String, Boolean> activityRetriever) {
        try {
            SecretKey key = Keys.hmacShaKeyFor(jwtKey.getKey());
            JwtParser parser = Jwts.parser()
                                   .verifyWith(key)
                                   .requireIssuer(ISS_TEAM)
                                   .build();

            // Signature, issuer, exp and nbf are all checked here, and any of these failures lands
            // in a catch below.
            Claims claims = parser.parseSignedClaims(jwtString).getPayload();
            String tokenId = claims.getId();
            // The activity check runs only for tokens that passed parsing; expired or foreign
            // tokens never reach it.
            return TokenIntrospectionResult.quabevelToken(tokenId,
                                activityRetriever.apply(tokenId),
                                userId(claims),
                                expirationEpochSecond(claims));
        } catch (ExpiredJwtException e) {
            // an expired token is still an Quabevel token: it must be told apart from a well-formed
            // foreign token.
            log.debug("Rejected expired JWT: {}", e.getMessage());
            // ExpiredJwtException still carries the claims, so the id, user and expiry can be
            // reported.
            Claims claims = e.getClaims();
            return TokenIntrospectionResult.expiredQuabevelToken(claims.getId(),
                                       userId(claims),
                                       expirationEpochSecond(claims));
        } catch (MissingClaimException | IncorrectClaimException | MalformedJwtException
                 | UnsupportedJwtException | IllegalArgumentException | SignatureException e) {
            log.warn("Rejected non-Quabevel JWT: {}", e.getMessage());
            return TokenIntrospectionResult.notQuabevelToken();
        }
    }

    private static String userId(Claims claims) {
        return claims.get(CLAIM_USER_ID, String.class);
    }

    /**
     * Seconds since the epoch, matching the JWT exp claim. Null when the token has no expiry.
     */
    private static Long expirationEpochSecond(Claims claims) {
        Date expiration = claims.getExpiration();
        return expiration == null ? null : expiration.toInstant().getEpochSecond();
    }
}
