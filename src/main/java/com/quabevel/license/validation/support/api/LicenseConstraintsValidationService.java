package com.quabevel.license.validation.support.api;

/**
 * The product's own rules on a licence before it is activated, beyond what the licence server checks.
 */
public interface LicenseConstraintsValidationService {

    /** Throws a ValidationException when the licence's e-mail may not be used here. */
    void validateLicenseEmail(String email);
}
