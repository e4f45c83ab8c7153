/*
 * Outcome of activating a licence: a status, the email when there is one, and additional data from
 * the validation result.
 */
package com.quabevel.pro.license.api.representations;

import com.quabevel.pro.license.core.domain.model.validation.LicenseValidationResult;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseActivationResultRepresentation {
    private ActivationStatus status;
    @Nullable
    private String email;
    private LicenseValidationResult.AdditionalData additionalData;

    public enum ActivationStatus {
        VALID,
        INVALID,
        EXPIRED,
        PAID_LICENSE_REUSE,
        DEVICE_LIMIT_REACHED
    }
}
