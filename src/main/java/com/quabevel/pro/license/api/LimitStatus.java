package com.quabevel.pro.license.api;

/**
 * Severity bucket of a {@link LimitUsageSnapshot}.
 *
 * <ul>
 *   <li>{@link #HEALTHY} — under 80 % or unlimited (null limit).
 *   <li>{@link #WARNING} — ≥ 80 % but not yet at the limit.
 *   <li>{@link #CRITICAL} — at or over the limit.
 * </ul>
 *
 * <p>FEATURE and TIER snapshots are always HEALTHY; only QUOTA and RESOURCE can warn.
 */
public enum LimitStatus {
    /**
     * Also given to resource limits below LOW_LIMIT_VALUE_THRESHOLD, whatever their usage.
     */
    HEALTHY,
    WARNING,
    CRITICAL
}
