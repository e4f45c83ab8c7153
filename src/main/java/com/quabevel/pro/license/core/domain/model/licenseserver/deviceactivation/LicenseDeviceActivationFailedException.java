/*
 * Thrown by LicenseServer.activateLicenseOnDevice, carrying the message of the failure it wraps
 * and that failure as cause.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/** The licence server could not be asked to activate the device. */
public class LicenseDeviceActivationFailedException extends QuabevelRuntimeException {

    public LicenseDeviceActivationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
