/*
 * Four case modes that quoting and normalization use to choose how names are folded.
 */
package com.quabevel.pro.platform.commonapi.model;

/**
 * How a database stores and compares identifiers.
 */
public enum CaseSensitivity {
    CASE_SENSITIVE,
    CASE_INSENSITIVE,
    LOWER_CASE,
    UPPER_CASE
}
