/*
 * Serializes a live edit message to JSON with a shared Jackson mapper and turns a Jackson failure
 * into the WebSocket encode error.
 */
package com.quabevel.team.catalog.realtimeeditor.core.socket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.websocket.EncodeException;
import jakarta.websocket.Encoder;

/** Writes a {@link LiveEditMessage} as JSON text. */
public class CatalogLiveEditEncoder implements Encoder.Text<LiveEditMessage> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String encode(final LiveEditMessage message) throws EncodeException {
        try {
            return MAPPER.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            // LocalBroadcastStrategy catches this, logs it and drops the message.
            throw new EncodeException(message, "Cannot write the live edit message", e);
        }
    }
}
