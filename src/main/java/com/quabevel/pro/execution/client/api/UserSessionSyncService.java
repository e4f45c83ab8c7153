package com.quabevel.pro.execution.client.api;

import javax.annotation.Nullable;

/**
 * Tells the places that execute a user's sessions that a session changed.
 */
public interface UserSessionSyncService {

    /**
     * The session's connection was closed by the user; reason is shown in logs when given.
     */
    void closeSessionConnection(String sessionId, @Nullable String reason);
}
