/*
 * List of devices returned for a licence devices request.
 */
package com.quabevel.pro.license.api.representations;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseDevicesRequestResultRepresentation {
    private List<LicenseDeviceRepresentation> devices;
}
