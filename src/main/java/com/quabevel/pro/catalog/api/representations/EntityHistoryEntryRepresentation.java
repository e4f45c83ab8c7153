package com.quabevel.pro.catalog.api.representations;

import java.time.Instant;

/** One stored revision of a catalog item; author is the user's full name. */
public record EntityHistoryEntryRepresentation(
        EntityRepresentation entity,
        String author,
        Instant timestamp,
        String message,
        boolean isDeleted,
        long version,
        RevisionDetailsRepresentation details) {
}
