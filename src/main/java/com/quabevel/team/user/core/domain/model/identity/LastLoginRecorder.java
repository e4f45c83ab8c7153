package com.quabevel.team.user.core.domain.model.identity;

import com.quabevel.pro.user.api.exceptions.PersistenceException;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records users' last-login date.
 *
 * The date is recorded at most once per {@link #THROTTLE throttle window} for any given user.
 */
public class LastLoginRecorder {

    private static final Logger log = LoggerFactory.getLogger(LastLoginRecorder.class);

    /**
     * Minimum interval between two recordings of a user's last-login date.
     */
    private static final Duration THROTTLE = Duration.ofMinutes(5);

    public static final String RECORD_FAILURE_MESSAGE = "Unable to record the last login date for user '{}'.";

    private final UserRepository userRepository;

    /**
     * Window start for each user's {@link #THROTTLE throttle window}, keyed on the subject id.
     * Entries are never evicted: a window record is only ever replaced.
     */
    private final Map<String, Instant> recentlyRecorded;

    @Inject
    public LastLoginRecorder(final UserRepository userRepository) {
        this.userRepository = userRepository;
        // A per-instance map, so throttling holds only across calls that share this recorder.
        this.recentlyRecorded = new ConcurrentHashMap<>();
    }

    /**
     * Records {@code moment} as the last-login date of the given user, unless one has already been
     * recorded within the current throttle window.
     * <p>
     * Persistence errors are swallowed and logged.
     *
     * @param userId the user id, i.e. the subject of the credential that was used
     * @param moment the instant the authentication took place at
     */
    public void record(final String userId, final Instant moment) {
        // The window is claimed before the user is read. It stays claimed even when the user is
        // missing or disabled, or the write fails.
        if (!claimWindow(userId, moment)) {
            // a login timestamped within an already-claimed window: dismiss it.
            return;
        }

        userRepository.getByUserId(userId)
                      // only enabled users get their date recorded.
                      .filter(User::isEnabled)
                      // records may arrive out of order: never move the date backwards.
                      .filter(user -> isStale(user.getLastLoginAt(), moment))
                      .ifPresent(user -> stamp(user.getUniqueId(), moment));
    }

    /**
     * Atomically opens a window for the given user if no window is open for {@code moment}.
     *
     * @return whether {@code moment} has been recorded against the user, thereby claiming the
     * window for {@code moment}.
     */
    private boolean claimWindow(final String userId, final Instant moment) {
        // compute is atomic per key, so of two concurrent logins in one window only the first sees
        // its own moment returned. Two calls with the very same moment both pass, since the check
        // is equality.
        Instant claimed = recentlyRecorded.compute(userId, (id, previous) ->
                isStale(previous, moment) ? moment : previous);

        return claimed.equals(moment);
    }

    /**
     * A recording is stale when there is none, or when it is at least {@link #THROTTLE} older than
     * {@code moment}.
     */
    private static boolean isStale(@Nullable final Instant recordedAt, final Instant moment) {
        // Example: recorded at 10:00 with THROTTLE at five minutes. A moment of 10:05 gives a
        // bound of 10:00, which 10:00 is not after, so it is stale; 10:04:59 is not.
        return recordedAt == null || !recordedAt.isAfter(moment.minus(THROTTLE));
    }

    private void stamp(final String userId, final Instant moment) {
        try {
            userRepository.updateLastLoginAt(userId, moment);
        } catch (PersistenceException e) {
            // Only PersistenceException is swallowed; other runtime failures reach the caller.
            log.warn(RECORD_FAILURE_MESSAGE, userId, e);
        }
    }
}
