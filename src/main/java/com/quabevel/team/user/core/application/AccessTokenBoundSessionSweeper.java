/*
 * Closes sessions bound to access tokens that are no longer valid. repeatedTask registers sweep as
 * a local task driven by SWEEP_PERIOD. sweep reads the token ids that still have open sessions and
 * fetches the currently valid ids from AccessTokenClientService. For each open id missing from
 * that set, it closes all of that token's sessions and logs the total. Any exception is logged and
 * swallowed, so it never leaves the task.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.common.lifecycle.Task;
import com.quabevel.pro.user.api.AccessTokenBoundSessions;
import com.quabevel.team.user.api.AccessTokenClientService;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessTokenBoundSessionSweeper implements Lifecycle {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenBoundSessionSweeper.class);
    /**
     * One minute, passed as both duration arguments to withDuration.
     */
    private static final Duration SWEEP_PERIOD = Duration.ofMinutes(1);
    /**
     * The same reason is given for every session closed by a sweep.
     */
    private static final String CLOSE_REASON = "Authorization token is no longer valid";
    private final AccessTokenBoundSessions sessions;
    private final AccessTokenClientService accessTokenService;

    @Inject
    public AccessTokenBoundSessionSweeper(AccessTokenBoundSessions sessions,
                                          AccessTokenClientService accessTokenService) {
        this.sessions = sessions;
        this.accessTokenService = accessTokenService;
    }

    @Override
    public Optional<Task> repeatedTask() {
        return Optional.of(Task.local("AccessTokenBoundSessionSweeper/sweep", this::sweep)
                .withDuration(SWEEP_PERIOD, SWEEP_PERIOD));
    }

    void sweep() {
        try {
            // Returning early skips the token-service call entirely when no session is open.
            Set<String> openTokenIds = sessions.tokenIds();
            if (openTokenIds.isEmpty()) {
                return;
            }

            // Copying into a Set makes each contains check a hash lookup. Set.copyOf throws
            // NullPointerException on a null element, which the catch below logs.
            Set<String> validTokenIds = Set.copyOf(accessTokenService.listValidTokenIds());

            // Adds up the counts returned by closeAll. With open tokens A, B and C and valid set
            // {A}, where B has 2 sessions and C has 1, closed is 3.
            int closed = openTokenIds.stream()
                    .filter(tokenId -> !validTokenIds.contains(tokenId))
                    .mapToInt(tokenId -> sessions.closeAll(tokenId, CLOSE_REASON))
                    .sum();

            if (closed > 0) {
                log.info("Closed {} sessions bound to expired or revoked access tokens", closed);
            }
        } catch (Exception e) {
            log.error("Access token bound session sweep failed", e);
        }
    }
}
