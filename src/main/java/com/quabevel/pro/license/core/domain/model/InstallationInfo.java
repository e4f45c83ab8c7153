/*
 * Immutable value for the stored installation: an id and the instant it was created.
 */
package com.quabevel.pro.license.core.domain.model;

import java.time.Instant;

import lombok.Value;

/**
 * Identifies this installation to the licence server; the grace period runs from its creation.
 */
@Value
public class InstallationInfo {
    String installationId;
    Instant createdAt;
}
