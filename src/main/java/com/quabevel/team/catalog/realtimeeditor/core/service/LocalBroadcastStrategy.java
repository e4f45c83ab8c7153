/*
 * Encodes a live edit message to JSON once and sends the text, without waiting, to every receiver
 * whose session is still open.
 */
package com.quabevel.team.catalog.realtimeeditor.core.service;

import com.quabevel.team.catalog.realtimeeditor.core.socket.CatalogLiveEditEncoder;
import com.quabevel.team.catalog.realtimeeditor.core.socket.LiveEditMessage;

import jakarta.websocket.EncodeException;
import jakarta.websocket.Session;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends to the sessions of this server, which holds every editor in the Pro edition. */
public class LocalBroadcastStrategy implements BroadcastStrategy {
    private static final Logger log = LoggerFactory.getLogger(LocalBroadcastStrategy.class);
    private static final CatalogLiveEditEncoder ENCODER = new CatalogLiveEditEncoder();

    @Override
    public void broadcast(final LiveEditMessage message, final Collection<Session> receivers) {
        final String text;
        try {
            // Encoding happens once per broadcast, not per receiver; if it fails the error is
            // logged and no receiver gets the message.
            text = ENCODER.encode(message);
        } catch (EncodeException e) {
            log.error(e.getMessage(), e);
            return;
        }
        for (final var receiver : receivers) {
            // Sessions that have closed but are still registered are skipped.
            if (receiver.isOpen()) {
                // The send is not awaited, so a slow receiver does not hold up the rest of the
                // loop.
                receiver.getAsyncRemote().sendText(text);
            }
        }
    }
}
