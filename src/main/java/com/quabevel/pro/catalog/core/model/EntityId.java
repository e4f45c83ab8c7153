/*
 * Wraps an item's uuid text; Jackson writes it as the bare string and reads it back through
 * fromString.
 */
package com.quabevel.pro.catalog.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.Objects;

/** The id of a catalog item; the same for every revision of the item. */
public final class EntityId {
    private final String uuid;

    public EntityId(String uuid) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
    }

    @JsonCreator
    public static EntityId fromString(String uuid) {
        return new EntityId(uuid);
    }

    @JsonValue
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object other) {
        // Letter case is ignored here and hashCode lowercases the text, so ids that differ only in
        // case are equal and hash alike.
        return other instanceof EntityId id && uuid.equalsIgnoreCase(id.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return uuid;
    }
}
