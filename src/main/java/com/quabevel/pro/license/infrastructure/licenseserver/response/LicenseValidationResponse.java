/*
 * Answer of /licenses/validate; LicenseKeyValidationService turns it into a
 * LicenseValidationResult, putting message and additionalData into its AdditionalData.
 */
package com.quabevel.pro.license.infrastructure.licenseserver.response;

import com.quabevel.pro.license.core.domain.model.licenseserver.ValidationAdditionalData;
import com.quabevel.pro.license.core.domain.model.validation.LicensePayload;
import com.quabevel.pro.license.core.domain.model.validation.LicenseStatus;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies the no-argument constructor and setters that Jackson reads it through.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseValidationResponse {
    private LicenseStatus status;
    /** The key to keep from now on; the licence server may hand out a renewed one. */
    @Nullable
    private String key;
    /** The licence behind the key, also for an expired or reused one. */
    @Nullable
    private LicensePayload payload;
    /**
     * Ends up as the result's validationMessage.
     */
    @Nullable
    private String message;
    /**
     * Ends up beside the message in the result's AdditionalData, unchanged.
     */
    @Nullable
    private ValidationAdditionalData additionalData;
}
