/*
 * Immutable record; containsTrigger tells whether a given trigger type is among the action's
 * triggers.
 */
package com.quabevel.pro.catalog.api.representations;

import com.quabevel.pro.action.common.api.TriggerType;

import java.util.List;

/** What a project action declares: the triggers that start it and its jobs. */
public record ProjectActionMetadataRepresentation(String id, String name, List<TriggerType> triggers, List<String> jobs) {

    /**
     * Delegates to List.contains on triggers, so duplicates in the list make no difference.
     */
    public boolean containsTrigger(TriggerType triggerType) {
        return triggers.contains(triggerType);
    }
}
