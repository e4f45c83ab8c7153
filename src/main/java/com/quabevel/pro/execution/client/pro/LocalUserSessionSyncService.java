/*
 * Implements session-change notification for a single process by writing one debug log line and
 * doing nothing else.
 */
package com.quabevel.pro.execution.client.pro;

import com.quabevel.pro.execution.client.api.UserSessionSyncService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pro runs sessions in this process only: the caller has closed the session's connections itself, and no
 * other node holds one, so closing is only recorded.
 */
public class LocalUserSessionSyncService implements UserSessionSyncService {
    private static final Logger log = LoggerFactory.getLogger(LocalUserSessionSyncService.class);

    @Override
    public void closeSessionConnection(final String sessionId, @Nullable final String reason) {
        // With a reason the line ends in ": " and the reason, for example "Connection of session
        // s1 closed: timeout". Without one, it ends at "closed".
        log.debug("Connection of session {} closed{}", sessionId, reason == null ? "" : ": " + reason);
    }
}
