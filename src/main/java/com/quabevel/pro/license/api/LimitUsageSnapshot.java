package com.quabevel.pro.license.api;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * Describes the state of one {@link LicenseLimit} for the UI. The payload fields populated depend
 * on {@link LimitKind}; the rest are null.
 *
 * @param userId null for global snapshots; non-null when the underlying check is scoped to one user
 * @param limitId machine-readable id
 * @param limitName human-friendly label rendered in the UI
 * @param description long form prose safe to render as a tooltip
 * @param kind which payload group is populated
 * @param current {@link LimitKind#QUOTA} / {@link LimitKind#RESOURCE} current usage; null for
 *     feature and tier
 * @param limit {@link LimitKind#QUOTA} / {@link LimitKind#RESOURCE} ceiling; null for feature and
 *     tier
 * @param tier {@link LimitKind#TIER} granted tier id; null for feature, quota, resource
 * @param reached gating signal — true when the limit has been reached
 * @param status severity chip; HEALTHY unless quota/resource limit is around or over the
 *     threshold
 * @param refreshesAt for time-windowed quotas, the instant at which the window resets. Populated
 *     only for {@link LimitKind#QUOTA} snapshots.
 */
public record LimitUsageSnapshot(
        @Nullable String userId,
        String limitId,
        String limitName,
        String description,
        LimitKind kind,
        @Nullable Long limit,
        @Nullable Long current,
        @Nullable String tier,
        boolean reached,
        LimitStatus status,
        @Nullable Instant refreshesAt) {

    /** Start warning once this fraction of the limit is reached. */
    private static final double WARNING_USAGE_THRESHOLD = 0.8;

    /**
     * {@link LimitKind#RESOURCE} limits with a total ceiling <strong>below this value</strong> are
     * considered low limits; their status always stays {@link LimitStatus#HEALTHY}.
     */
    public static final int LOW_LIMIT_VALUE_THRESHOLD = 5;

    /**
     * reached is the inverse of granted. Status is fixed at HEALTHY, so only reached tells a
     * withheld feature apart.
     */
    public static LimitUsageSnapshot feature(
            String limitId, String limitName, String description, boolean granted) {
        return new LimitUsageSnapshot(
                null,
                limitId,
                limitName,
                description,
                LimitKind.FEATURE,
                null,
                null,
                null,
                !granted,
                LimitStatus.HEALTHY,
                null);
    }

    /**
     * The low-limit exemption does not apply to quotas: with a limit of 2 and current 2 the status
     * is CRITICAL. reached comes from the caller and is not derived from current and limit.
     */
    public static LimitUsageSnapshot quota(
            String limitId,
            String limitName,
            String description,
            @Nullable Long limit,
            long current,
            boolean reached,
            Instant refreshesAt) {
        return new LimitUsageSnapshot(
                null,
                limitId,
                limitName,
                description,
                LimitKind.QUOTA,
                limit,
                current,
                null,
                reached,
                calculateStatus(current, limit, false),
                refreshesAt);
    }

    public static LimitUsageSnapshot resource(
            String limitId,
            String limitName,
            String description,
            @Nullable Long limit,
            long current,
            boolean reached) {
        return resource(null, limitId, limitName, description, limit, current, reached);
    }

    /**
     * Applies the low-limit exemption. With a limit of 3 and current 3 the status stays HEALTHY,
     * even if the caller passes reached = true.
     */
    public static LimitUsageSnapshot resource(
            @Nullable String userId,
            String limitId,
            String limitName,
            String description,
            @Nullable Long limit,
            long current,
            boolean reached) {
        return new LimitUsageSnapshot(
                userId,
                limitId,
                limitName,
                description,
                LimitKind.RESOURCE,
                limit,
                current,
                null,
                reached,
                calculateStatus(current, limit, true),
                null);
    }

    /**
     * Status is always HEALTHY. Whether the tier gate is met is carried only by reached.
     */
    public static LimitUsageSnapshot tier(
            String limitId,
            String limitName,
            String description,
            @Nullable String grantedTier,
            boolean reached) {
        return new LimitUsageSnapshot(
                null,
                limitId,
                limitName,
                description,
                LimitKind.TIER,
                null,
                null,
                grantedTier,
                reached,
                LimitStatus.HEALTHY,
                null);
    }

    /**
     * A null limit means unlimited, so the status is HEALTHY whatever current is.
     */
    private static LimitStatus calculateStatus(long current, Long limit, boolean ignoreLowLimit) {
        if (limit == null) {
            return LimitStatus.HEALTHY;
        }
        // Low-value cap: always HEALTHY, regardless of usage.
        if (ignoreLowLimit && limit < LOW_LIMIT_VALUE_THRESHOLD) {
            return LimitStatus.HEALTHY;
        }

        // Floating division, so a limit of 0 does not throw. With 0/0 the result is NaN and with
        // 3/0 it is Infinity. Neither is below 0.8, and current >= 0 holds, so a zero quota is
        // CRITICAL.
        double usedRatio = (double) current / limit;
        // With a limit of 10, current 7 gives 0.7 and HEALTHY, 8 gives WARNING, and 10 gives
        // CRITICAL.
        if (usedRatio < WARNING_USAGE_THRESHOLD) {
            return LimitStatus.HEALTHY;
        }
        // Usage past the limit, such as 12 of 10, is also CRITICAL.
        if (current >= limit) {
            return LimitStatus.CRITICAL;
        }

        return LimitStatus.WARNING;
    }
}
