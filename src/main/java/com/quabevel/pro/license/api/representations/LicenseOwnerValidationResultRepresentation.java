/*
 * Answer of an owner check: whether the owner is valid, whether personal data is present, and the
 * personal fields, each of which may be null.
 */
package com.quabevel.pro.license.api.representations;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseOwnerValidationResultRepresentation {
    /**
     * Set when the licence itself decided the answer; null when the licence server judged the owner.
     */
    @Nullable
    private Boolean licenseValid;
    private boolean ownerValid;
    private boolean personalDataAvailable;
    @Nullable
    private String firstName;
    @Nullable
    private String lastName;
    @Nullable
    private String company;
    @Nullable
    private String role;
    @Nullable
    private String phone;
}
