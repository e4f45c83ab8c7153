/*
 * Lombok @Value makes the four fields private and final, with getters and one all-arguments
 * constructor.
 */
package com.quabevel.pro.savedataset.core.model.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A save session ended with its last chunk; success tells whether the rows are in the table. */
@Value
public class SaveDatasetPerformedEvent implements Event {
    String userId;
    String connectionId;
    String tableName;
    boolean success;
}
