/*
 * Hooks licence validation into the server lifecycle: one task runs once at start, another repeats
 * at the injected period, and both call the same private validate method, which hands the work to
 * LicenseApplicationService.
 */
package com.quabevel.pro.license.core.application;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.common.lifecycle.Task;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.google.inject.name.Named;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;

/**
 * Validates the licence online when the server starts, then again every period, so that an expired grace period
 * or licence is noticed while the server runs.
 */
public class LicenseValidationStarter implements Lifecycle {
    private final LicenseApplicationService licenseApplicationService;
    /**
     * Injected under the name licenseValidationPeriod and passed as both the first and the second
     * argument of withDuration.
     */
    private final Duration period;

    @Inject
    public LicenseValidationStarter(LicenseApplicationService licenseApplicationService,
                                    @Named("licenseValidationPeriod") Duration period) {
        this.licenseApplicationService = licenseApplicationService;
        this.period = period;
    }

    @Override
    public Optional<Task> onStartTask() {
        return Optional.of(Task.local("license-validation-at-start", this::validate));
    }

    @Override
    public Optional<Task> repeatedTask() {
        return Optional.of(Task.local("license-validation", this::validate).withDuration(period, period));
    }

    /**
     * Passes false to validateLicense on every run, so the start check and the periodic checks
     * make exactly the same call.
     */
    private void validate() {
        licenseApplicationService.validateLicense(false);
    }
}
