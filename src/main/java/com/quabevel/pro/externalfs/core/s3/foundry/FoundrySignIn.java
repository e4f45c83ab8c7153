/*
 * Gives OAuth Foundry connections a per-user token before calls go out, and returns the options of
 * other auth types untouched. Each options method parses the options and builds a
 * FoundryAccessTokens.Key from the connection, current user, stack and client ID, then looks up a
 * valid token. They differ only when none is held. optionsSignedIn runs
 * FoundryAuthorization.authorize and remembers the result, optionsWithHeldToken refuses, and
 * optionsWithHeldTokenIfAny returns the options unchanged. The token goes into a copy of the
 * options under foundry_token.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.core.exception.FunctionalityNotSupportedException;
import com.quabevel.pro.user.api.CurrentUserProvider;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Puts the user's Foundry token into an OAuth connection's options. Reads may sign the user in
 * (a browser page opens); changes use only a token already held.
 */
final class FoundrySignIn {

    private static final List<String> SCOPES = List.of("api:datasets-read", "api:datasets-write", "api:filesystem-read");

    private final FoundryAccessTokens tokens;
    private final FoundryAuthorization authorization;
    /**
     * Empty when no user provider is bound; the key then uses an empty user id.
     */
    private final Optional<CurrentUserProvider> currentUser;

    FoundrySignIn(FoundryAccessTokens tokens, FoundryAuthorization authorization, Optional<CurrentUserProvider> currentUser) {
        this.tokens = tokens;
        this.authorization = authorization;
        this.currentUser = currentUser;
    }

    FoundryProperties propertiesSignedIn(ExternalFSOptionsRepresentation options, @Nullable Context context) {
        return FoundryProperties.create(optionsSignedIn(options, context).getProperties());
    }

    /** The options with the held token, signing the user in when none is held. */
    ExternalFSOptionsRepresentation optionsSignedIn(ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // Parsed only to read the auth type and the key parts; what is returned is built from the
        // original options.
        var props = FoundryProperties.create(options.getProperties());
        if (props.getAuthType() != FoundryAuthType.OAUTH) {
            return options;
        }
        var key = key(props, context);
        // A new token is remembered before it is used, so later calls with an equal key skip the
        // sign-in.
        var token = tokens.valid(key).orElseGet(() -> {
            var issued = authorization.authorize(props.stackBaseUrl(), props.getOauthClientId(),
                    props.getOauthClientSecret(), SCOPES);
            tokens.remember(key, issued);
            return issued.accessToken();
        });
        return withToken(options, token);
    }

    /** The options with the held token; refused when the user has not signed in yet. */
    ExternalFSOptionsRepresentation optionsWithHeldToken(ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var props = FoundryProperties.create(options.getProperties());
        if (props.getAuthType() != FoundryAuthType.OAUTH) {
            return options;
        }
        // A missing or expired token fails with NOT_AUTHORIZED instead of starting a sign-in.
        var token = tokens.valid(key(props, context))
                .orElseThrow(() -> new FunctionalityNotSupportedException(Messages.NOT_AUTHORIZED));
        return withToken(options, token);
    }

    /** The options with the held token when there is one, else unchanged. */
    ExternalFSOptionsRepresentation optionsWithHeldTokenIfAny(ExternalFSOptionsRepresentation options, @Nullable Context context) {
        var props = FoundryProperties.create(options.getProperties());
        if (props.getAuthType() != FoundryAuthType.OAUTH) {
            return options;
        }
        return tokens.valid(key(props, context)).map(token -> withToken(options, token)).orElse(options);
    }

    /** Signs the user in if needed, so later calls in the context find a token. */
    Context completeContext(ExternalFSOptionsRepresentation options, @Nullable Context context) {
        // Called only for its side effect: the signed-in options are discarded, and what matters
        // is the token remembered on the way.
        optionsSignedIn(options, context);
        return context;
    }

    void forget(String connectionId) {
        tokens.forget(connectionId);
    }

    private FoundryAccessTokens.Key key(FoundryProperties props, @Nullable Context context) {
        var clientId = props.getOauthClientId();
        // Every key needs a client ID, so an OAuth connection without one is refused here, before
        // any lookup or sign-in.
        if (clientId == null || clientId.isBlank()) {
            throw new FunctionalityNotSupportedException(Messages.CLIENT_ID_REQUIRED);
        }
        // A missing context or connection id becomes "" rather than failing, and so does a missing
        // current user.
        var connectionId = context == null || context.getConnectionId() == null ? "" : context.getConnectionId();
        var userId = currentUser.flatMap(CurrentUserProvider::currentUser).map(UserRepresentation::getUniqueId).orElse("");
        return new FoundryAccessTokens.Key(connectionId, userId, props.stackBaseUrl(), clientId);
    }

    private static ExternalFSOptionsRepresentation withToken(ExternalFSOptionsRepresentation options, String token) {
        // The map is copied so the caller's options stay unchanged; a token already present is
        // overwritten.
        var properties = new HashMap<>(options.getProperties());
        properties.put(FoundryProperties.FOUNDRY_TOKEN_PROP, token);
        return new ExternalFSOptionsRepresentation(options.type, properties);
    }
}
