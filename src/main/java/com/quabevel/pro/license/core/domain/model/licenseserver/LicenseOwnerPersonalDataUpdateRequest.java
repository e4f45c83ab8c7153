/*
 * JSON body LicenseServer posts to /owners/update to change a licence owner's personal data.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver;

import lombok.Value;

@Value
public class LicenseOwnerPersonalDataUpdateRequest {
    String licenseKey;
    String email;
    String firstName;
    String lastName;
    String company;
    String role;
    String phone;
}
