/*
 * Status values of a licence check, also read by constant name from the licence server's answer.
 */
package com.quabevel.pro.license.core.domain.model.validation;

public enum LicenseStatus {
    VALID,
    EXPIRED,
    INVALID,
    /** The key has the shape of a key, and the licence server has not judged it yet. */
    NOT_VALIDATED
}
