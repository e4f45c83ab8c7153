/*
 * Immutable event with one timestamp field; Lombok @Value supplies its constructor, getter, equals
 * and hashCode.
 */
package com.quabevel.pro.queryhistory.api.event;

import com.quabevel.pro.event.api.Event;

import java.time.Instant;

import lombok.Value;

/** History entries were added; startTimestamp is the earliest start among them. */
@Value
public class QueryHistoryItemAddedEvent implements Event {
    Instant startTimestamp;
}
