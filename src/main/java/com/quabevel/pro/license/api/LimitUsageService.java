package com.quabevel.pro.license.api;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * Tracks and checks consumption of windowed quotas.
 */
public interface LimitUsageService {

    /**
     * Retrieves the current consumption of quota in given window.
     *
     * @param consumerUserId consumer identifier
     * @param window historic window
     * @return number of consumed quota items
     */
    long currentUsage(String consumerUserId, LimitWindow window, @Nullable Instant logTime);

    /**
     * Variant of {@link #currentUsage(String, LimitWindow, Instant)} taking an explicit count window.
     */
    long currentUsage(String consumerUserId, UsageCountWindow window);

    /**
     * Please call this method before the entities which would consume quota are actually
     * created/used.
     *
     * @param consumerUserId consumer identifier
     * @param requestedCount quota requested by the consumer
     * @param window historic window
     */
    LimitConsumptionStatistics tryConsume(
            String consumerUserId,
            long requestedCount,
            long consumedCount,
            LimitWindow window,
            @Nullable Instant logTime);

    /**
     * Log consumed quota.
     *
     * @param consumerUserId consumer identifier
     * @param count consumed quota
     * @param window historic window
     */
    void logUsage(String consumerUserId, long count, LimitWindow window, @Nullable Instant logTime);

    /**
     * Calculate count window with provided {@code LimitWindow}.
     *
     * @param historicWindow historic window
     * @return count window
     */
    UsageCountWindow calculateWindow(LimitWindow historicWindow, @Nullable Instant at);
}
