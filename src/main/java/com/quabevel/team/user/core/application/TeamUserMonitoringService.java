/*
 * Keeps, in memory, the moment each user was last active and reports which users count as
 * inactive. setUserActiveAt stores the moment in a concurrent map and also passes it to the
 * last-login recorder. localInactiveUsers compares a snapshot of that map against the full user id
 * list from the client service. A user is inactive if their recorded moment is older than the
 * cutoff, or if they have no recorded moment here at all.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.common.utils.InstantUtil;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.UserMonitoringService;
import com.quabevel.team.user.core.domain.model.identity.LastLoginRecorder;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TeamUserMonitoringService implements UserMonitoringService {

    private final UserClientService userClientService;
    private final LastLoginRecorder lastLoginRecorder;
    /**
     * Keyed by user id and held per instance, so it only reflects activity reported to this
     * object.
     */
    private final Map<String, Instant> userActivities;

    @Inject
    public TeamUserMonitoringService(UserClientService userClientService, LastLoginRecorder lastLoginRecorder) {
        this.userClientService = userClientService;
        this.lastLoginRecorder = lastLoginRecorder;
        this.userActivities = new ConcurrentHashMap<>();
    }

    @Override
    public void setUserActiveAt(String userId, Instant moment) {
        userActivities.put(userId, moment);
        lastLoginRecorder.record(userId, moment);
    }

    @Override
    public Set<String> localInactiveUsers(Duration ttl) {
        // The cutoff is strict: with a ttl of 30 minutes at 12:00 UTC, a user last active at 11:29
        // is expired, while one at exactly 11:30 is not.
        Instant expirationMoment = InstantUtil.nowUTC().minus(ttl);

        // Both streams read this one snapshot, so concurrent setUserActiveAt calls cannot make a
        // user appear in both results or in neither.
        Map<String, Instant> localCopyOfUserActivities = Map.copyOf(userActivities);

        Set<String> usersInStats = localCopyOfUserActivities.keySet();

        Stream<String> expired = localCopyOfUserActivities
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().isBefore(expirationMoment))
                .map(Map.Entry::getKey);

        // Users never reported to this instance are counted as inactive.
        Stream<String> notInStats = userClientService.allUserIds()
                .stream()
                .filter(Predicate.not(usersInStats::contains));

        return Stream.concat(expired, notInStats)
                .collect(Collectors.toSet());
    }
}
