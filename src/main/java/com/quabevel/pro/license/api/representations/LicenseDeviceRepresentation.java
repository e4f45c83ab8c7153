/*
 * One device registered on a licence, with its host name and operating system.
 */
package com.quabevel.pro.license.api.representations;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseDeviceRepresentation {
    private String id;
    private String licenseId;
    private String hostName;
    private String operatingSystem;
}
