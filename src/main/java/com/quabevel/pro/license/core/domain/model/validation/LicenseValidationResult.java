/*
 * Built only through its static factories over a private all-arguments constructor; every factory
 * but notValidated sets the VALIDATION phase, and results without extra data share one empty
 * AdditionalData.
 */
package com.quabevel.pro.license.core.domain.model.validation;

import com.quabevel.pro.license.core.domain.model.licenseserver.ValidationAdditionalData;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The outcome of checking a licence key. A result about a key always carries that key (or the one the licence
 * server renewed it to), so storing the result's key never wipes the stored one.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LicenseValidationResult {
    /**
     * Both parts are null, and AdditionalData has no setters, so every result can share this one
     * instance.
     */
    private static final AdditionalData NO_ADDITIONAL_DATA = new AdditionalData(null, null);

    LicenseStatus status;
    ValidationPhase validationPhase;
    @Nullable
    String key;
    @Nullable
    LicensePayload payload;
    AdditionalData additionalData;

    /** A null payload stands for the grace period, when no licence is needed yet. */
    public static LicenseValidationResult valid(@Nullable LicensePayload payload) {
        // Carries no key, so it is not a result about a particular key.
        return new LicenseValidationResult(LicenseStatus.VALID, ValidationPhase.VALIDATION, null, payload,
                NO_ADDITIONAL_DATA);
    }

    public static LicenseValidationResult invalid() {
        return new LicenseValidationResult(LicenseStatus.INVALID, ValidationPhase.VALIDATION, null, null,
                NO_ADDITIONAL_DATA);
    }

    /**
     * Used for a malformed key or a failed server call; the payload stays null and the message
     * goes into AdditionalData.
     */
    public static LicenseValidationResult invalid(@Nullable String key, @Nullable String validationMessage) {
        return new LicenseValidationResult(LicenseStatus.INVALID, ValidationPhase.VALIDATION, key, null,
                new AdditionalData(null, validationMessage));
    }

    public static LicenseValidationResult notValidated(String key) {
        return new LicenseValidationResult(LicenseStatus.NOT_VALIDATED, ValidationPhase.PRE_VALIDATION, key, null,
                NO_ADDITIONAL_DATA);
    }

    /**
     * The phase is VALIDATION whatever the status, so an EXPIRED or INVALID answer from the server
     * is final too.
     */
    public static LicenseValidationResult validated(LicenseStatus status, String key, @Nullable LicensePayload payload,
                                                    AdditionalData additionalData) {
        return new LicenseValidationResult(status, ValidationPhase.VALIDATION, key, payload, additionalData);
    }

    /**
     * Only VALID counts; NOT_VALIDATED, EXPIRED and INVALID all give false.
     */
    public boolean isValid() {
        return status == LicenseStatus.VALID;
    }

    public boolean isExpired() {
        return status == LicenseStatus.EXPIRED;
    }

    @Value
    public static class AdditionalData {
        @Nullable
        ValidationAdditionalData additionalData;
        @Nullable
        String validationMessage;
    }
}
