package com.quabevel.pro.license.api;

/**
 * Result of attempting to register (consume) consumption on a {@link LicenseLimit} with a count
 * tracked via {@link LimitWindow}.
 *
 * @param consumed {@code true} when the consumption request succeeded
 * @param limitEnabled {@code true} when the limit is enforced by the active license
 * @param limit maximum allowed usage (0 when {@code limitEnabled} is {@code false})
 */
public record LimitConsumptionStatistics(boolean consumed, boolean limitEnabled, long limit) {

    /**
     * consumed is true so callers go ahead. The limit of 0 here is not a zero grant, because
     * isZeroGrant also requires limitEnabled.
     */
    public static LimitConsumptionStatistics limitDisabled() {
        return new LimitConsumptionStatistics(true, false, 0);
    }

    public boolean isZeroGrant() {
        return limitEnabled && limit == 0;
    }
}
