package com.quabevel.pro.catalog.api.representations;

import java.util.List;

/** The result of an operation together with the ids of the other items it created, changed or removed. */
public record WithAffectedEntities<T>(T entity, List<String> createdIds, List<String> updatedIds, List<String> removedIds) {
}
