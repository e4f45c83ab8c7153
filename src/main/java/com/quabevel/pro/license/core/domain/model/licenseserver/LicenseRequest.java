/*
 * JSON body LicenseServer posts to /licenses/request; the owner's contact details travel in a
 * nested PersonalData object.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver;

import lombok.Value;

@Value
public class LicenseRequest {
    String productId;
    String policyId;
    String email;
    PersonalData personalData;

    @Value
    public static class PersonalData {
        String firstName;
        String lastName;
        String company;
        String role;
        String phone;
    }
}
