package com.quabevel.pro.user.api.representations;

import java.time.Instant;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

/** An API key as listed to its owner; the token itself is shown only once, at creation. */
public record ApiKeyRepresentation(
    String id,
    String ownerId,
    String subjectId,
    String name,
    String description,
    Instant expirationDate,
    @Nullable LocalDateTime lastUsedAt) {
}
