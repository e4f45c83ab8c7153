package com.quabevel.pro.catalog.core.model;

import java.time.Instant;

import javax.annotation.Nullable;

/** An item as one revision stored it (without content), with who stored it, when and why. */
public record EntityHistoryEntry(Entity entity, String author, Instant timestamp, @Nullable String message,
                                 boolean isDeleted, long version, @Nullable RevisionDetails details) {
}
