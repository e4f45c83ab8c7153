/*
 * Builds the authorization URL and exchanges an authorization code for an access token against a
 * stack's multipass OAuth2 endpoints. For one sign-in, authorizationUrl and redeemCode are called
 * in that order with the same redirectUri. They also need one PKCE pair: the challenge goes into
 * the URL and its verifier into the token request. Both methods encode their parameters through
 * form, and the token response becomes Tokens with an absolute expiry.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The OAuth2 endpoints of a Foundry stack (authorization code with PKCE).
 */
final class FoundryOAuthClient {

    /**
     * One client and one mapper are shared by all sign-ins; neither holds per-request state here.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    private FoundryOAuthClient() {
    }

    /**
     * expiresAt is computed when the response arrives, so it is measured on this machine's clock.
     */
    record Tokens(String accessToken, Instant expiresAt) {
    }

    static String authorizationUrl(String stackBaseUrl, String clientId, String redirectUri, String state,
                                   String codeChallenge, List<String> scopes) {
        // LinkedHashMap keeps the parameters in insertion order in the query string.
        var query = new LinkedHashMap<String, String>();
        query.put("response_type", "code");
        query.put("client_id", clientId);
        query.put("redirect_uri", redirectUri);
        query.put("state", state);
        query.put("code_challenge", codeChallenge);
        query.put("code_challenge_method", "S256");
        // All scopes go into one space-separated value, and form encodes the spaces.
        query.put("scope", String.join(" ", scopes));
        return stackBaseUrl + "/multipass/api/oauth2/authorize?" + form(query);
    }

    static Tokens redeemCode(String stackBaseUrl, String clientId, @Nullable String clientSecret, String code,
                             String redirectUri, String codeVerifier) {
        var form = new LinkedHashMap<String, String>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        form.put("client_id", clientId);
        form.put("code_verifier", codeVerifier);
        // A blank secret is left out, so a client without a secret relies on the code verifier
        // alone.
        if (clientSecret != null && !clientSecret.isBlank()) {
            form.put("client_secret", clientSecret);
        }
        var request = HttpRequest.newBuilder(URI.create(stackBaseUrl + "/multipass/api/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(form))).build();
        try {
            var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only 200–299 as success; any other status, redirects
            // included, throws with the response body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new UnhandledExternalFileSystemException(
                        "Palantir Foundry refused the sign-in (HTTP %d): %s".formatted(response.statusCode(), response.body()));
            }
            var body = JSON.readTree(response.body());
            // Missing fields do not fail here: a missing access_token gives an empty string, and a
            // missing expires_in counts as 3600 seconds.
            return new Tokens(body.path("access_token").asText(),
                    Instant.now().plusSeconds(body.path("expires_in").asLong(3600)));
        } catch (IOException e) {
            throw new UnhandledExternalFileSystemException("Palantir Foundry cannot be reached: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new UnhandledExternalFileSystemException(e.getMessage(), e);
        }
    }

    private static String form(Map<String, String> values) {
        // Each key and value is encoded by FoundryFilesystemClient.encode, and the pairs are
        // joined with "&".
        return values.entrySet().stream()
                .map(e -> FoundryFilesystemClient.encode(e.getKey()) + "=" + FoundryFilesystemClient.encode(e.getValue()))
                .collect(Collectors.joining("&"));
    }
}
