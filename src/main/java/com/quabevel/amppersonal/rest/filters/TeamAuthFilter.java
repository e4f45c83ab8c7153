package com.quabevel.amppersonal.rest.filters;

import com.quabevel.pro.user.api.ApiKeyApplicationService;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.ApiKeyService;
import com.quabevel.team.user.core.domain.model.identity.TokenIntrospectionResult;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;
import com.google.inject.Injector;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Lets a request or websocket upgrade through only with a valid access token or API key in the
 * "Authorization: Bearer" header, and runs it as the token's user. The JSON-RPC service of the calls
 * that give out a token (register the super user, log in, reset a password) answers without one.
 */
public class TeamAuthFilter implements Filter {
    /**
     * Also the key TeamAppModule binds the auth RPC service under, so the path check and the
     * binding stay in step.
     */
    public static final String PUBLIC_RPC_SERVICE = "auth";
    private static final String BEARER = "Bearer ";

    private final Supplier<Injector> injectorSupplier;

    public TeamAuthFilter(Supplier<Injector> injectorSupplier) {
        this.injectorSupplier = injectorSupplier;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        // The scheme is matched case-insensitively and the rest is trimmed, so "bearer  abc "
        // gives "abc". Another scheme, or "Bearer" without the following space, gives null.
        String token = header != null && header.regionMatches(true, 0, BEARER, 0, BEARER.length())
                ? header.substring(BEARER.length()).trim() : null;
        TokenIntrospectionResult result = introspect(token);
        // A missing or invalid token is ignored on the public path, while a valid one there still
        // sets the identity below.
        if (result == null && isPublicRpcService((HttpServletRequest) request)) {
            chain.doFilter(request, response);
            return;
        }
        // sendError ends the request here, so neither the chain nor AuthContext is reached.
        if (result == null) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not authenticated");
            return;
        }
        // Looked up from the injector on every request, and initialised only after the token has
        // passed introspect.
        AuthContext authContext = injectorSupplier.get().getInstance(AuthContext.class);
        authContext.init(result.getUserId(), result.getTokenId());
        try {
            chain.doFilter(request, response);
        } finally {
            // an accepted websocket upgrade runs the endpoint's onOpen on this thread after the chain returns,
            // so the identity stays until TeamApp's session listener resets it once the session is open
            if (((HttpServletResponse) response).getStatus() != HttpServletResponse.SC_SWITCHING_PROTOCOLS) {
                authContext.reset();
            }
        }
    }

    private static boolean isPublicRpcService(HttpServletRequest request) {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        return path.equals("/api/rpc/" + PUBLIC_RPC_SERVICE);
    }

    /** The valid result of the token as a login token, else as an API key; null when it is neither. */
    private TokenIntrospectionResult introspect(String token) {
        // Null and empty tokens are rejected before any service is looked up.
        if (token == null || token.isEmpty()) {
            return null;
        }
        Injector injector = injectorSupplier.get();
        TokenIntrospectionResult accessToken = injector.getInstance(AccessTokenService.class).introspectToken(token);
        // A valid login token decides the outcome. If its user is missing, disabled or deleted,
        // the method returns null without trying the token as an API key.
        if (accessToken.isValid()) {
            // as for API keys, a login token lives only as long as its user is enabled and not removed
            boolean userActive = injector.getInstance(UserRepository.class).getByUserId(accessToken.getUserId())
                    .filter(user -> user.isEnabled() && !user.isDeleted()).isPresent();
            return userActive ? accessToken : null;
        }
        // Only a token that fails as a login token is tried as an API key.
        TokenIntrospectionResult apiKey = injector.getInstance(ApiKeyService.class).introspectApiKey(token);
        if (!apiKey.isValid()) {
            return null;
        }
        // Usage is recorded on every accepted request that authenticates with this key, before the
        // request itself runs.
        injector.getInstance(ApiKeyApplicationService.class).updateApiKeyUsage(apiKey.getTokenId());
        return apiKey;
    }
}
