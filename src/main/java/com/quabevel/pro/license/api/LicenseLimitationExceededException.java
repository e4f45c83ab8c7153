/*
 * Builds the runtime exception raised when a license limit blocks an action; both factories put
 * the limit's display name into the message, one for an exhausted limit and one for a limit
 * granted as zero.
 */
package com.quabevel.pro.license.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

public class LicenseLimitationExceededException extends QuabevelRuntimeException {

    public LicenseLimitationExceededException(String message) {
        super(message);
    }

    public static LicenseLimitationExceededException forLimit(LicenseLimit limit) {
        return new LicenseLimitationExceededException(
                "License limit reached for '%s'".formatted(limit.displayName()));
    }

    /**
     * Separate wording for the case LimitConsumptionStatistics.isZeroGrant detects, an enforced
     * limit whose ceiling is 0.
     */
    public static LicenseLimitationExceededException forLimitWithZeroGrant(LicenseLimit limit) {
        return new LicenseLimitationExceededException(
                "'%s' is not permitted by the current license (limit is set to 0)"
                        .formatted(limit.displayName()));
    }
}
