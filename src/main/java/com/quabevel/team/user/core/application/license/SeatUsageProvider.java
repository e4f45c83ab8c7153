/*
 * Reports seat usage for licensing by pairing SeatLicenseLimit with the live count of enabled
 * users from UserRepository, which is what that limit's description says it counts.
 */
package com.quabevel.team.user.core.application.license;

import com.quabevel.pro.license.api.LicenseLimit;
import com.quabevel.pro.license.api.ResourceUsageProvider;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import jakarta.inject.Inject;

public class SeatUsageProvider implements ResourceUsageProvider {


    private final UserRepository userRepository;

    @Inject
    public SeatUsageProvider(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public LicenseLimit limit() {
        return SeatLicenseLimit.INSTANCE;
    }

    @Override
    public long currentCount() {
        // Queried on every call, with no caching here.
        return userRepository.numberOfEnabledUsers();
    }
}
