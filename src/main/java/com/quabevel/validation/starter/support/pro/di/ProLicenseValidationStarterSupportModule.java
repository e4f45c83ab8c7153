/*
 * Supplies the Duration injected under the name "licenseValidationPeriod" and fixes it at one
 * hour.
 */
package com.quabevel.validation.starter.support.pro.di;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.time.Duration;

/**
 * How often the personal edition validates its licence again while it runs.
 */
public class ProLicenseValidationStarterSupportModule extends AbstractModule {
    private static final Duration LICENSE_VALIDATION_PERIOD = Duration.ofHours(1);

    @Override
    protected void configure() {
        // The name must match the @Named qualifier at the injection point exactly, or Guice
        // reports a missing binding.
        bind(Duration.class).annotatedWith(Names.named("licenseValidationPeriod")).toInstance(LICENSE_VALIDATION_PERIOD);
    }
}
