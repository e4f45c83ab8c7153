/*
 * Parses incoming text into a live edit message with Jackson. It rejects text that is not JSON of
 * that shape, and messages that lack a type or an asset id.
 */
package com.quabevel.team.catalog.realtimeeditor.core.socket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.websocket.DecodeException;
import jakarta.websocket.Decoder;

/** Reads a {@link LiveEditMessage} from JSON text. */
public class CatalogLiveEditDecoder implements Decoder.Text<LiveEditMessage> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public LiveEditMessage decode(final String text) throws DecodeException {
        try {
            final var message = MAPPER.readValue(text, LiveEditMessage.class);
            // The handler switches on the type and keys sessions by asset id, so both must be
            // present.
            if (message.type() == null || message.assetId() == null) {
                throw new DecodeException(text, "A live edit message needs a type and an assetId");
            }
            return message;
        } catch (JsonProcessingException e) {
            throw new DecodeException(text, "Not a live edit message", e);
        }
    }

    @Override
    public boolean willDecode(final String text) {
        // Null or blank text is declined before decode is tried.
        return text != null && !text.isBlank();
    }
}
