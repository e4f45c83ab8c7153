/*
 * Defines the message that travels both ways over the live edit socket; the server reads only its
 * type and asset id and overwrites its user id.
 */
package com.quabevel.team.catalog.realtimeeditor.core.socket;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One live edit message. A client first sends {@code join} for the asset it edits; every other message is passed
 * on as it is to the other editors of that asset, stamped with the sender's user id.
 *
 * @param type    {@code join}, {@code leave} or any kind the editors exchange
 * @param assetId the catalog asset being edited
 * @param userId  set by the server to the sender
 * @param payload what the editors exchange; the server does not read it
 */
public record LiveEditMessage(String type, String assetId, String userId, JsonNode payload) {
    public static final String JOIN = "join";
    public static final String LEAVE = "leave";

    /**
     * Copies the message with the user id replaced, so a user id sent by the client is never
     * passed on.
     */
    LiveEditMessage fromUser(final String senderId) {
        return new LiveEditMessage(type, assetId, senderId, payload);
    }
}
