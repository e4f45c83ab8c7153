package com.quabevel.pro.license.api;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Facade that enforces and reports on the user's license limits.
 *
 * <p>Callers must {@link #tryConsume consume} quota-style limits before performing the underlying
 * action, short-circuiting when the grant is exhausted. For feature flags, use {@link
 * #canUse(LicenseLimit)}; for resource counts, use {@link #canUse(LicenseLimit, String)}.
 */
public interface LicenseLimitManager {

    /**
     * @param limit limit to inspect
     * @return true when the feature is unrestricted or the granted quota is maintained
     */
    boolean isGranted(LicenseLimit limit);

    /**
     * Used for checks that apply to every caller, primarily the tier-gated feature flags. For
     * resource-scoped limits and user-driven consumption use the {@link #canUse(LicenseLimit,
     * String)} overload.
     */
    boolean canUse(LicenseLimit limit);

    /**
     * Per-user variant of canUse. Use it for resource-scoped limits and user-driven consumption,
     * where the count can be attributed to the given user instead of everyone.
     */
    boolean canUse(LicenseLimit limit, String userId);

    /**
     * Please call this method before the entities which would consume limits are actually
     * created/used.
     *
     * @param limit limit to inspect
     * @param count insert count
     */
    LimitConsumptionStatistics tryConsume(LicenseLimit limit, long count);

    /**
     * Tier gate: returns {@code true} when the current license tier is at least as privileged as
     * the tier attached to {@code limit}.
     *
     * @param limit limit inspected for required tier
     * @return {@code true} when the current tier meets the required tier
     */
    boolean meetsTier(LicenseLimit limit);

    /**
     * A null userId requests snapshots that are not scoped to a user. Snapshots built through the
     * global factories carry a null userId.
     */
    List<LimitUsageSnapshot> allLimits(@Nullable String userId);
}
