/*
 * Sends a CommandMessage to connected websocket clients: to one session, to one user, or to
 * everyone.
 */
package com.quabevel.api;

import com.quabevel.api.model.CommandMessage;

/** Pushes commands to the clients connected over the command websocket. */
public interface CommandChannel {

    /** To the current user's session of the current access token. */
    void sendMessageForCurrentUser(CommandMessage message);

    /**
     * To every session of every connected user.
     */
    void sendMessageForAllUsers(CommandMessage message);

    /** To every session of the user. */
    void sendMessageForUserId(CommandMessage message, String userId);
}
