/*
 * Adds LicenseValidationStarter as one member of the Guice set of Lifecycle objects, so any code
 * that consumes that set runs it along with the other members.
 */
package com.quabevel.validation.starter.support.common.di;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.license.core.application.LicenseValidationStarter;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Validates the licence at start and then periodically, every "licenseValidationPeriod" that the product binds.
 */
public class CommonLicenseValidationStarterSupportModule extends AbstractModule {

    @Override
    protected void configure() {
        // The set binder lets other modules add their own Lifecycle members to the same set
        // without a duplicate-binding error.
        Multibinder.newSetBinder(binder(), Lifecycle.class).addBinding().to(LicenseValidationStarter.class);
    }
}
