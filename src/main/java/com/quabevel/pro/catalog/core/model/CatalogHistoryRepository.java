/*
 * Reads catalog history: an item's revisions as a stream, its latest version number and revision,
 * the latest revision time for many ids at once, and the version a revision gave.
 */
package com.quabevel.pro.catalog.core.model;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

/** The stored revisions of catalog items. */
public interface CatalogHistoryRepository {

    Stream<EntityHistoryEntry> getEntityHistory(EntityId id);

    long latestVersionNumber(EntityId id);

    Map<EntityId, Timestamp> entityIdToLatestRevisionTimestamp(Collection<EntityId> ids);

    CatalogRevision getLatestEntityHistoryEntry(EntityId id);

    long versionNumberFromRevision(EntityId id, long revisionId);
}
