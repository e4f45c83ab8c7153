package com.quabevel.pro.queryhistory.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** The query history was emptied. */
@Value
public class QueryHistoryCleanEvent implements Event {
}
