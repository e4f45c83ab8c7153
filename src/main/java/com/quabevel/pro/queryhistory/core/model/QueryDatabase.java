package com.quabevel.pro.queryhistory.core.model;

import java.time.Instant;

import javax.annotation.Nullable;

/** A connection and database of the history, with the start of the newest query on it. */
public record QueryDatabase(String connectionId, @Nullable String databaseName, Instant lastUsed) {
}
