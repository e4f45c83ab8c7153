/*
 * Keeps editor sessions in one process-wide concurrent map: create builds a session for the
 * current user under a fresh generated id and stores it, getExistingById looks one up or fails,
 * and remove drops it.
 */
package com.quabevel.pro.dbbrowser.core.domain.model;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.execution.common.api.model.LocalExecutionSession;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The editor sessions of this process, by id. A session lives until it is removed; closing only its
 * connection keeps it, and the next run opens a new connection.
 */
@Singleton
public class SessionService {
    /**
     * Shared by every request to this singleton; ConcurrentHashMap allows concurrent create and
     * remove, and rejects a null session id.
     */
    private final Map<String, LocalExecutionSession> sessions = new ConcurrentHashMap<>();
    private final IdGenerator idGenerator;
    private final UserClientService userService;

    @Inject
    public SessionService(final IdGenerator idGenerator, final UserClientService userService) {
        this.idGenerator = idGenerator;
        this.userService = userService;
    }

    /** Opens a session of the current user on the connection, with preference overrides of its own. */
    public LocalExecutionSession create(final String connectionId, final Map<String, Object> preferenceOverrides) {
        final LocalExecutionSession session = new LocalExecutionSession(
                idGenerator.generate(), connectionId, userService.existingCurrentUserId(), preferenceOverrides);
        // A repeated id from the generator would replace the earlier session.
        sessions.put(session.getId(), session);
        return session;
    }

    public LocalExecutionSession getExistingById(final String sessionId) {
        final LocalExecutionSession session = sessions.get(sessionId);
        if (session == null) {
            // An unknown or removed id fails here instead of returning null, so callers need no
            // null check.
            throw new QuabevelRuntimeException("Session '%s' not found".formatted(sessionId));
        }
        return session;
    }

    public void remove(final String sessionId) {
        sessions.remove(sessionId);
    }
}
