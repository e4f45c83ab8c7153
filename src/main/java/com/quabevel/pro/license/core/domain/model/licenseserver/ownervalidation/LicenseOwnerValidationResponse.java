/*
 * Answer of /owners/validate, read by Jackson through the no-argument constructor and setters, and
 * mapped to the API result by LicenseOwnerValidationMapper.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether an e-mail belongs to a licence's owner, with the owner's personal data when the licence server shares it.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseOwnerValidationResponse {
    /**
     * Lombok names the getter isOwnerValid, which is the name the mapper calls.
     */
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

    /** Nothing is known against the owner, and no personal data came. */
    public static LicenseOwnerValidationResponse personalDataUnavailable() {
        return personalDataUnavailable(true);
    }

    /**
     * Sets personalDataAvailable to false and all five personal fields to null; the no-argument
     * factory passes true for ownerValid.
     */
    public static LicenseOwnerValidationResponse personalDataUnavailable(boolean ownerValid) {
        return new LicenseOwnerValidationResponse(ownerValid, false, null, null, null, null, null);
    }
}
