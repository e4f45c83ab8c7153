/*
 * JSON body LicenseServer posts to /devices/activate for one installation.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation;

import lombok.Value;

@Value
public class ActivateDeviceRequest {
    String installationId;
    String hostName;
    String operatingSystem;
    String licenseKey;
}
