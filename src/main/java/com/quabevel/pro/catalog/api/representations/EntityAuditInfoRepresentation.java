/*
 * Immutable Lombok value with getters for the audit fields, plus the item's current owner and
 * version number.
 */
package com.quabevel.pro.catalog.api.representations;

import java.time.Instant;

import lombok.Value;

/** Who created and last changed a catalog item, and when. */
@Value
public class EntityAuditInfoRepresentation {
    String id;
    String createdBy;
    Instant createdAt;
    String updatedBy;
    Instant updatedAt;
    String owner;
    long version;
}
