/*
 * Handles each text message of one session. It decodes the text, stamps the message with the
 * session's user and updates SessionService on join or leave. It then hands the message to the
 * BroadcastStrategy for the other sessions on the same asset.
 */
package com.quabevel.team.catalog.realtimeeditor.core.socket;

import com.quabevel.team.catalog.realtimeeditor.core.service.BroadcastStrategy;
import com.quabevel.team.catalog.realtimeeditor.core.service.SessionService;

import jakarta.websocket.DecodeException;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the text messages of one live edit session. The endpoint is registered without decoders, so the handler
 * takes text and decodes it itself.
 */
public class LiveEditMessageHandler implements MessageHandler.Whole<String> {
    private static final Logger log = LoggerFactory.getLogger(LiveEditMessageHandler.class);
    private static final CatalogLiveEditDecoder DECODER = new CatalogLiveEditDecoder();

    /**
     * Fixed when the handler is created, so every message of this session carries this user id,
     * whatever the client put in it.
     */
    private final String userId;
    private final Session session;
    private final SessionService sessionService;
    private final BroadcastStrategy broadcastStrategy;

    public LiveEditMessageHandler(final String userId, final Session session, final SessionService sessionService,
                                  final BroadcastStrategy broadcastStrategy) {
        this.userId = userId;
        this.session = session;
        this.sessionService = sessionService;
        this.broadcastStrategy = broadcastStrategy;
    }

    @Override
    public void onMessage(final String text) {
        final LiveEditMessage message;
        try {
            message = DECODER.decode(text).fromUser(userId);
        } catch (DecodeException e) {
            // A bad message is logged and dropped; the handler does not close the session.
            log.warn("Ignored a live edit message of session '{}': {}", session.getId(), e.getMessage());
            return;
        }
        // The type is never null here because the decoder rejects such messages; a switch on a
        // null string would throw.
        switch (message.type()) {
            case LiveEditMessage.JOIN -> sessionService.join(message.assetId(), userId, session);
            // A join or a leave is broadcast like any other message, so the other editors learn
            // who arrived or left.
            case LiveEditMessage.LEAVE -> sessionService.leave(message.assetId(), session);
            default -> {
                // only editors that joined the asset take part in its edits
                if (!sessionService.isJoined(message.assetId(), session)) {
                    return;
                }
            }
        }
        // After a leave the sender is no longer registered, and otherSessions would leave it out
        // anyway.
        broadcastStrategy.broadcast(message, sessionService.otherSessions(message.assetId(), session));
    }
}
