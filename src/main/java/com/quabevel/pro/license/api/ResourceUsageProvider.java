package com.quabevel.pro.license.api;

/**
 * Contract for modules that own a {@link LimitKind#RESOURCE} limit. {@link #currentCount()} is
 * consulted when checking resource limits.
 *
 * <p>Per-user resource limits should override the default {@link #currentCount(String)} so invoked
 * in the user context they count only resources belonging to this very user. The default
 * implementation returns the same count as {@link #currentCount()}.
 */
public interface ResourceUsageProvider {

    LicenseLimit limit();

    long currentCount();

    /**
     * Count resources attributed to the given user. Falls back to the global {@link
     * #currentCount()} for providers that don't have meaningful per-user attribution.
     */
    default long currentCount(String userId) {
        // Ignores userId. A per-user limit backed by a provider that does not override this counts
        // every user's resources.
        return currentCount();
    }
}
