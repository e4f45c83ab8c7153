/*
 * Immutable value pairing a licence key with its creation instant.
 */
package com.quabevel.pro.license.core.domain.model;

import java.time.Instant;

import lombok.Value;

/**
 * The licence key this installation was activated with; at most one is stored.
 */
@Value
public class License {
    String licenseKey;
    Instant createdAt;
}
