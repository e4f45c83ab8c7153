package com.quabevel.pro.catalog.core.model;

import java.time.Instant;

/** Who created and last changed a catalog item, and its latest version number. */
public record EntityAuditInfo(EntityId id, String updatedBy, Instant updatedAt, String createdBy, Instant createdAt,
                              String owner, long version) {
}
