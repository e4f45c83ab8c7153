/*
 * Caches the licence's usage limits as a map from limit name to value. The map is filled on the
 * first lookup and rebuilt on each broadcast LicenseValidatedEvent. refreshLicenseInfo builds a
 * complete new map before one write to the volatile field, so readers see the old map or the new
 * one whole, never one half filled.
 */
package com.quabevel.pro.license.team;

import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.license.api.LicenseLimitHandlerService;
import com.quabevel.pro.license.api.events.LicenseValidatedEvent;
import com.quabevel.pro.license.api.representations.UsageLimitRepresentation;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The limits the current licence validation grants, as the licence info shows them: the payload's limits with
 * its seats as "seat_limit". Without a validated payload (grace period, no or refused key) there is no limit,
 * which the limit manager reads as unlimited.
 */
public class TeamLicenseLimitHandlerService implements LicenseLimitHandlerService {

    // a provider: the licence service reaches the user services, which check their limits here
    private final Provider<LicenseApplicationService> licenseApplicationService;
    @Nullable
    private volatile Map<String, String> limits;

    @Inject
    public TeamLicenseLimitHandlerService(final Provider<LicenseApplicationService> licenseApplicationService) {
        this.licenseApplicationService = licenseApplicationService;
    }

    @Override
    @Nullable
    public String licenseLimit(final String id) {
        // Read once into a local; refreshLicenseInfo never stores null, so after it runs get can't
        // fail, and with no licence every id answers null.
        var current = limits;
        if (current == null) {
            refreshLicenseInfo();
            current = limits;
        }
        return current.get(id);
    }

    @Override
    @Nullable
    public String licenseId() {
        // Not cached: each call asks the service, and an empty Optional becomes null.
        return licenseApplicationService.get().licenseId().orElse(null);
    }

    @Override
    @Nullable
    public Instant usageWindowAnchor() {
        // Always null here.
        return null;
    }

    @Override
    public void refreshLicenseInfo() {
        final var license = licenseApplicationService.get().licenseInfo().getLicense();
        final Map<String, String> granted = new HashMap<>();
        if (license != null) {
            // in list order, so the seats the mapper appends win over a seat limit of the generic list
            for (UsageLimitRepresentation limit : license.getUsageLimits()) {
                granted.put(limit.getLimitName(), limit.getLimitValue());
            }
        }
        limits = granted;
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "TeamLicenseLimitHandlerService#LicenseValidated")
    private void onLicenseValidated(final LicenseValidatedEvent event) {
        // Runs with no lock; refreshes racing with each other or with licenseLimit each write a
        // complete map, and the last write wins.
        refreshLicenseInfo();
    }
}
