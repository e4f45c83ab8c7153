/*
 * Serves the /liveedit WebSocket endpoint, with messages converted by the listed decoder and
 * encoder classes, on top of the token-bound session base class. By the time a session opens here,
 * the base class has already registered it against the caller's access token. This class then
 * resolves the current user's id and attaches a LiveEditMessageHandler that holds that id, the
 * session, the session service and the broadcast strategy. On close it logs the reason and tells
 * the session service to drop the session.
 */
package com.quabevel.team.catalog.realtimeeditor.infrastructure;

import com.quabevel.pro.user.api.AccessTokenBoundSessions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.team.catalog.realtimeeditor.core.service.BroadcastStrategy;
import com.quabevel.team.catalog.realtimeeditor.core.service.SessionService;
import com.quabevel.team.catalog.realtimeeditor.core.socket.CatalogLiveEditDecoder;
import com.quabevel.team.catalog.realtimeeditor.core.socket.CatalogLiveEditEncoder;
import com.quabevel.team.catalog.realtimeeditor.core.socket.LiveEditMessageHandler;
import com.quabevel.team.common.websocket.AccessTokenBoundWsEndpoint;

import jakarta.inject.Inject;
import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(
        value = "/liveedit",
        decoders = CatalogLiveEditDecoder.class,
        encoders = CatalogLiveEditEncoder.class
)
public class CatalogLiveEditWebSocketEndpoint extends AccessTokenBoundWsEndpoint {
    private static final Logger log = LoggerFactory.getLogger(CatalogLiveEditWebSocketEndpoint.class);
    private final SessionService sessionService;
    private final BroadcastStrategy broadcastStrategy;
    private final UserClientService userService;

    @Inject
    public CatalogLiveEditWebSocketEndpoint(AccessTokenBoundSessions tokenBoundSessions, SessionService sessionService,
                                            BroadcastStrategy broadcastStrategy, UserClientService userService) {
        super(tokenBoundSessions, userService);
        this.sessionService = sessionService;
        this.broadcastStrategy = broadcastStrategy;
        this.userService = userService;
    }

    @Override
    protected void onSessionOpen(Session session, EndpointConfig config) {
        // The user id is read once at open and passed into the handler, so every message on this
        // session is handled with that same id.
        String userId = userService.existingCurrentUserId();
        session.addMessageHandler(new LiveEditMessageHandler(userId, session, sessionService, broadcastStrategy));
    }

    @Override
    protected void onSessionClose(Session session, CloseReason closeReason) {
        log.info("Real time edit web socket session '%s' has been closed due to '%s'."
                .formatted(session.getId(), closeReason.getReasonPhrase()));
        // Runs after the base class has already unregistered the token binding, so the session is
        // detached from its access token before the session service drops it.
        sessionService.invalidateSession(session);
    }
}
