/*
 * Central point for catalog ids: generate wraps a new id from IdGenerator, and fromString checks
 * caller input first.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

/** Makes ids for new catalog items and reads the ids callers pass. */
public class EntityIdService {
    private final IdGenerator idGenerator;

    @Inject
    public EntityIdService(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public EntityId generate() {
        return EntityId.fromString(idGenerator.generate());
    }

    public EntityId fromString(String id) {
        // Null or blank input becomes a ValidationException before the null check in EntityId is
        // reached; the text is not stripped.
        if (id == null || id.isBlank()) {
            throw new ValidationException("A catalog item id is required");
        }
        return EntityId.fromString(id);
    }
}
