/*
 * Binds the licence constraints service to a lambda that ignores its e-mail argument, so the check
 * returns without effect and never throws for any licence.
 */
package com.quabevel.validation.support.pro.di;

import com.quabevel.license.validation.support.api.LicenseConstraintsValidationService;
import com.google.inject.AbstractModule;

/**
 * Licence rules of the personal edition.
 */
public class ProLicenseValidationSupportModule extends AbstractModule {

    @Override
    protected void configure() {
        // The personal edition has one local user and no user directory, so a licence's e-mail has no user to match.
        bind(LicenseConstraintsValidationService.class).toInstance(email -> { });
    }
}
