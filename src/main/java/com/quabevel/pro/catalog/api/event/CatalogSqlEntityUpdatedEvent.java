/*
 * Immutable event pairing each changed SQL asset id with its new revision number, plus the acting
 * user.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import java.util.Map;
import java.util.Set;

import lombok.Value;

/** SQL assets were changed; entities maps each id to its new revision. */
@Value
public class CatalogSqlEntityUpdatedEvent implements Event {
    Map<String, Long> entities;
    String triggeredByUserId;

    /**
     * The key-set view of entities, not a copy.
     */
    public Set<String> getIds() {
        return entities.keySet();
    }
}
