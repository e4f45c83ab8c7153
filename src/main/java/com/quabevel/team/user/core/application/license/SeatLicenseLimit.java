/*
 * Defines the seat limit for licensing with a fixed id, display name, resource kind, description,
 * and the messages for nearing and exceeding the limit. The private constructor makes INSTANCE the
 * only object, and it holds no state.
 */
package com.quabevel.team.user.core.application.license;

import com.quabevel.pro.license.api.LicenseLimit;
import com.quabevel.pro.license.api.LimitKind;

public final class SeatLicenseLimit implements LicenseLimit {

    private SeatLicenseLimit() {
    }

    /**
     * SeatUsageProvider hands this shared instance out from limit().
     */
    public static final SeatLicenseLimit INSTANCE = new SeatLicenseLimit();

    @Override
    public String id() {
        return "seat_limit";
    }

    @Override
    public String displayName() {
        return "Seats Limit";
    }

    @Override()
    public LimitKind kind() {
        return LimitKind.RESOURCE;
    }

    @Override
    public String description() {
        return "The number of enabled users allowed in this installation.";
    }

    @Override()
    public Messages limitMessages() {
        var warningMessage =
                "You will not be able to add new seats once the limit is reached.";
        var exceededMessage = "No new seats can be added. Free up a seat or raise the limit.";
        return new Messages(warningMessage, exceededMessage);
    }
}
