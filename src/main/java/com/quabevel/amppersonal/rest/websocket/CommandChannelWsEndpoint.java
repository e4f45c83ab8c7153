/*
 * Pushes server-initiated JSON-RPC notifications to clients over WebSocket. Each opened session is
 * stored in a static table keyed by user id and access token id, which every endpoint instance
 * shares. The same ids are written into the session's user properties, so closing can find the
 * entry without a current-user context. Sending builds a notification from a CommandMessage
 * through a JsonRpcClient whose transport looks up the target sessions and writes the request
 * asynchronously. The only inbound traffic handled is a heartbeat ping, which is answered with a
 * pong.
 */
package com.quabevel.amppersonal.rest.websocket;

import com.quabevel.api.CommandChannel;
import com.quabevel.api.model.CommandMessage;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.user.api.AccessTokenBoundSessions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.team.common.websocket.AccessTokenBoundWsEndpoint;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.client.JsonRpcClient;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.google.inject.Inject;

import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.eclipse.jetty.websocket.api.exceptions.WebSocketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandChannelWsEndpoint extends AccessTokenBoundWsEndpoint implements CommandChannel {
    private static final Logger log = LoggerFactory.getLogger(CommandChannelWsEndpoint.class);

    /**
     * Inbound text is only ever the short heartbeat, so the session's incoming text buffer is
     * capped at this length.
     */
    private static final int MAX_INBOUND_TEXT_MESSAGE_SIZE = 256;
    /**
     * Messages are compared as exact strings, so a ping with extra whitespace or reordered fields
     * gets no pong.
     */
    private static final String HEARTBEAT_PING = "{\"type\":\"ping\"}";
    private static final String HEARTBEAT_PONG = "{\"type\":\"pong\"}";

    /**
     * Rows are user ids and columns are token ids, so each user/token pair holds one session. A
     * later open for the same pair replaces the earlier entry.
     */
    private static final Table<String, String, Session> SESSIONS_BY_USER = Tables.synchronizedTable(HashBasedTable.create());

    /**
     * Keys under which the session remembers its own ids, read back by removeSession.
     */
    private static final String USER_ID_PROPERTY = "commandChannel.userId";
    private static final String TOKEN_ID_PROPERTY = "commandChannel.tokenId";

    private final UserClientService userService;
    private final ObjectMapper mapper;

    @Inject
    public CommandChannelWsEndpoint(
            final AccessTokenBoundSessions tokenBoundSessions,
            final UserClientService userService,
            final ObjectMapper mapper
    ) {
        super(tokenBoundSessions, userService);

        this.userService = userService;
        this.mapper = mapper;
    }

    @Override
    protected void onSessionOpen(Session session, EndpointConfig config) {
        // Both ids are resolved from the current user while the connection opens, so this must run
        // in that user's context.
        final var userId = userService.existingCurrentUserId();
        final var tokenId = userService.currentUserTokenId();

        session.setMaxTextMessageBufferSize(MAX_INBOUND_TEXT_MESSAGE_SIZE);
        // Any message other than the exact ping text is ignored.
        session.addMessageHandler(String.class, message -> {
            if (HEARTBEAT_PING.equals(message))
                session.getAsyncRemote().sendText(HEARTBEAT_PONG);
        });
        session.getUserProperties().put(USER_ID_PROPERTY, userId);
        session.getUserProperties().put(TOKEN_ID_PROPERTY, tokenId);

        // Registration comes last, after the handler and properties are set; put overwrites an
        // existing session for the same pair without closing it.
        SESSIONS_BY_USER.put(userId, tokenId, session);
    }

    @Override
    protected void onSessionClose(final Session session, final CloseReason closeReason) {
        removeSession(session);
        log.info(String.format("WebSocket session '%s' has been closed because of '%s'", session.getId(), closeReason.getReasonPhrase()));
    }

    @Override
    public void sendMessageForCurrentUser(final CommandMessage message) {
        sendForClient(message, getJsonRpcClientForCurrentUser());
    }

    @Override
    public void sendMessageForAllUsers(final CommandMessage message) {
        // Users are processed in parallel. A user with no open sessions has an empty row, so no
        // write is made for them.
        userService.allUsers().stream().parallel()
                .map(UserRepresentation::getUniqueId)
                .forEach(userId -> sendMessageForUserId(message, userId));
    }

    @Override
    public void sendMessageForUserId(final CommandMessage message, final String userId) {
        sendForClient(message, getJsonRpcClientForUserId(userId));
    }

    private static void sendForClient(final CommandMessage message, final JsonRpcClient rpcClient) {
        // Each message property becomes a named parameter of the notification; execute hands the
        // serialized request to the client's transport lambda.
        var builder = rpcClient.createNotification().method(message.getMethodName());
        for (final var prop : message.getProperties().entrySet())
            builder = builder.param(prop.getKey(), prop.getValue());

        builder.execute();
    }

    @Nonnull
    private JsonRpcClient getJsonRpcClientForCurrentUser() {
        // The lambda runs at execute time and resolves the current user again then, so the caller
        // must be on a thread where the current user is known.
        return new JsonRpcClient(request -> {
            final var userId = userService.existingCurrentUserId();
            final var tokenId = userService.currentUserTokenId();
            // Only the session bound to this exact token receives the message, not the user's
            // other connections.
            final var session = SESSIONS_BY_USER.get(userId, tokenId);
            if (session != null)
                sendMessageOrRemoveSession(session, request, userId, tokenId);

            // The socket gives no reply, so the transport returns an empty string.
            return "";
        }, mapper);
    }

    @Nonnull
    private JsonRpcClient getJsonRpcClientForUserId(final String userId) {
        return new JsonRpcClient(request -> {
            final var sessionMap = SESSIONS_BY_USER.row(userId);
            // The row is a live view, so it is copied before iterating; a removal during sending
            // then cannot disturb the loop.
            final var sessions = new ArrayList<>(sessionMap.entrySet());
            sessions.forEach(e -> sendMessageOrRemoveSession(e.getValue(), request, userId, e.getKey()));

            return "";
        }, mapper);
    }

    private static void removeSession(final Session session) {
        final String userId = (String)session.getUserProperties().get(USER_ID_PROPERTY);
        final String tokenId = (String)session.getUserProperties().get(TOKEN_ID_PROPERTY);
        // A session whose open never reached the property writes has no entry to remove, so it is
        // skipped.
        if (CommonStringUtils.isBlank(userId) || CommonStringUtils.isBlank(tokenId))
            return;

        // Holding the table's own lock makes the get and remove one step. The identity check keeps
        // a newer session that replaced this one under the same pair from being removed.
        synchronized (SESSIONS_BY_USER) {
            if (SESSIONS_BY_USER.get(userId, tokenId) == session)
                SESSIONS_BY_USER.remove(userId, tokenId);
        }
    }

    private void sendMessageOrRemoveSession(final Session session, final String message, final String userId, final String tokenId) {
        try {
            // The write is asynchronous; the callback runs when it completes and sees only that
            // result.
            session.getAsyncRemote().sendText(message, r -> {
                if (!(r.isOK())) {
                    log.error("Cannot send messages '{}' to the user '{}'", message, userId, r.getException());

                    // A failed send on a session that is still open keeps the entry, so the next
                    // message can try again.
                    if (!session.isOpen()) {
                        SESSIONS_BY_USER.remove(userId, tokenId);
                    }
                }
            });
        } catch (WebSocketException ex) {
            log.error(ex.getMessage(), ex);
            // A WebSocketException thrown synchronously drops the entry at once for this
            // user/token pair.
            SESSIONS_BY_USER.remove(userId, tokenId);
        }
    }
}
