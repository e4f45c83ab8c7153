/*
 * notValidated alone yields PRE_VALIDATION; every other LicenseValidationResult factory yields
 * VALIDATION.
 */
package com.quabevel.pro.license.core.domain.model.validation;

/**
 * How far a result got: PRE_VALIDATION looked at the stored key offline only, VALIDATION is the final answer.
 * Only a failed final answer restricts usage.
 */
public enum ValidationPhase {
    PRE_VALIDATION,
    VALIDATION
}
