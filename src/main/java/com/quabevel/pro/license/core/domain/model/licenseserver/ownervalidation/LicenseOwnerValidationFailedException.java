/*
 * Thrown by LicenseServer.validateLicenseOwner, carrying the wrapped failure's message and that
 * failure as cause.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/** The licence server could not be asked about the licence owner. */
public class LicenseOwnerValidationFailedException extends QuabevelRuntimeException {

    public LicenseOwnerValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
