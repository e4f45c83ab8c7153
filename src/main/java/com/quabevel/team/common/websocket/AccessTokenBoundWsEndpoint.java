/*
 * Base WebSocket endpoint that ties each opened session to the current user's access token and
 * then hands lifecycle events to subclass hooks. onOpen registers the token and session ids before
 * calling onSessionOpen, and onClose unregisters them before calling onSessionClose. onError logs
 * every error except a timeout and always calls onSessionError. The container callbacks are final,
 * so subclasses can add behaviour only through the hooks and can't skip registration.
 */
package com.quabevel.team.common.websocket;

import com.quabevel.pro.user.api.AccessTokenBoundSessions;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import org.eclipse.jetty.websocket.core.exception.WebSocketTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccessTokenBoundWsEndpoint extends Endpoint {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenBoundWsEndpoint.class);
    private final AccessTokenBoundSessions tokenBoundSessions;
    private final UserClientService tokenUserService;
    /**
     * Set in onOpen and read back in onClose, so unregistering depends on onOpen having run first
     * on this same instance.
     */
    private String tokenId;

    protected AccessTokenBoundWsEndpoint(AccessTokenBoundSessions tokenBoundSessions, UserClientService userService) {
        this.tokenBoundSessions = tokenBoundSessions;
        this.tokenUserService = userService;
    }

    @Override
    public final void onOpen(Session session, EndpointConfig config) {
        tokenId = tokenUserService.currentUserTokenId();
        // The registry receives a callback that closes this session with a policy-violation close
        // code and whatever reason text it passes in.
        tokenBoundSessions.register(
                tokenId, session.getId(),
                reason -> session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, reason)));
        onSessionOpen(session, config);
    }

    @Override
    public final void onClose(Session session, CloseReason closeReason) {
        tokenBoundSessions.unregister(tokenId, session.getId());
        onSessionClose(session, closeReason);
    }

    @Override
    public final void onError(Session session, Throwable thr) {
        if (!(thr instanceof WebSocketTimeoutException)) {
            log.error("Error '{}' has occurred in WebSocket session '{}'", thr.getMessage(), session.getId(), thr);
        }
        onSessionError(session, thr);
    }

    protected abstract void onSessionOpen(Session session, EndpointConfig config);

    protected void onSessionClose(Session session, CloseReason closeReason) {
        // Do nothing by default
    }

    protected void onSessionError(Session session, Throwable thr) {
        // Do nothing by default
    }
}
