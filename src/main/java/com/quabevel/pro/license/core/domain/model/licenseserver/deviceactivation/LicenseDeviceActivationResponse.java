/*
 * Answer of /devices/activate; Jackson builds it with the no-argument constructor, so an omitted
 * field reads as false.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseDeviceActivationResponse {
    /** False when the licence has no device left for this installation. */
    private boolean deviceActivated;
}
