/*
 * Pairs a user id with a connection id for log messages.
 */
package com.quabevel.amp.platformplugin.connectioninfo;

/**
 * A user's connection, as log messages name it.
 */
public record UserAndConnection(String userId, String connectionId) {

    @Override
    public String toString() {
        // For example: user u1, connection c1.
        return "user %s, connection %s".formatted(userId, connectionId);
    }
}
