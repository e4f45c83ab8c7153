package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.api.PredefinedCommands;
import com.quabevel.pro.cloudproviderauth.api.OAuthConfiguration;
import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import io.vavr.control.Try;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the current user in with Palantir Foundry through an OAuth2 authorization code
 * flow with PKCE, opening the authorization page in the user's browser and redeeming the
 * returned code for tokens.
 *
 * <p>Codes arrive through {@link #addNewCode(String, Try)}, keyed by the OAuth state, at
 * the redirect URI {@code <publicUrl>/api/oauth/foundry}. The connection's Client Secret,
 * when given, accompanies the Client ID when the code is redeemed.
 */
@Singleton
public class FoundryAuthorization {

    private static final Logger log = LoggerFactory.getLogger(FoundryAuthorization.class);

    /** The platform code for Foundry OAuth. */
    public static final String OAUTH_PLATFORM_CODE = "foundry";

    private static final String REDIRECT_URL_TEMPLATE = "%s/api/oauth/foundry";

    private static final String TIMED_OUT =
        "Timed out waiting for Palantir Foundry sign-in. Try again and finish the consent in the browser tab that opens.";

    private static final String CONSENT_REFUSED = "Palantir Foundry refused the authorization: %s";

    // Codes are delivered from another thread than the one waiting for them, so the registry must be thread-safe.
    private final Map<String, Try<String>> codes = new ConcurrentHashMap<>();

    private final PredefinedCommands commands;
    private final OAuthConfiguration oAuthConfiguration;
    private final String redirectUri;

    @Inject
    public FoundryAuthorization(PredefinedCommands commands,
                                OAuthConfiguration oAuthConfiguration,
                                @Named("publicUrl") String publicUrl) {
        this.commands = commands;
        this.oAuthConfiguration = oAuthConfiguration;
        this.redirectUri = REDIRECT_URL_TEMPLATE.formatted(publicUrl);
    }

    /** Records the code, or the error, delivered for the given state. */
    void addNewCode(String state, Try<String> code) {
        codes.put(state, code);
    }

    /**
     * Signs the user in via Foundry and returns the issued tokens. Blocks until the code
     * arrives or the configured timeout elapses.
     */
    public FoundryOAuthClient.Tokens authorize(String stackBaseUrl, String clientId,
                                               @Nullable String clientSecret, List<String> scopes) {
        var verifier = FoundryPkce.newVerifier();
        // The state is another random verifier-style value, independent of the verifier. Only the
        // verifier's challenge appears in the URL.
        var state = FoundryPkce.newVerifier();
        var authorizationUrl = FoundryOAuthClient.authorizationUrl(
            stackBaseUrl, clientId, redirectUri, state, FoundryPkce.challengeFor(verifier), scopes);
        commands.openBrowserForCurrentUser(authorizationUrl);
        // awaitCode runs before redeemCode is called. It blocks this thread until another thread
        // delivers the code through addNewCode.
        return FoundryOAuthClient.redeemCode(
            stackBaseUrl, clientId, clientSecret, awaitCode(state), redirectUri, verifier);
    }

    private String awaitCode(String state) {
        var timeout = oAuthConfiguration.getReadCodeTimeoutInMilliseconds();
        // At least 1 ms, so a zero delay cannot stop waited from growing and spin forever.
        var delay = Math.max(1, oAuthConfiguration.getDelayBetweenCodeChecksInMilliseconds());
        // This counts sleeps rather than wall time. With a 1000 ms timeout and a 300 ms delay,
        // checks happen at 0, 300, 600 and 900 ms, and the wait ends after about 1200 ms.
        var waited = 0;
        try {
            while (waited < timeout) {
                // Removing consumes the entry, so each delivered result is used once.
                var code = codes.remove(state);
                if (code != null) {
                    return code.getOrElseThrow(cause -> new UnhandledExternalFileSystemException(
                        CONSENT_REFUSED.formatted(cause.getMessage())));
                }
                TimeUnit.MILLISECONDS.sleep(delay);
                waited += delay;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers before failing.
            Thread.currentThread().interrupt();
            codes.remove(state);
            throw new UnhandledExternalFileSystemException(TIMED_OUT, e);
        }
        // Drops anything delivered for this state during the last sleep.
        codes.remove(state);
        throw new UnhandledExternalFileSystemException(TIMED_OUT);
    }

}
