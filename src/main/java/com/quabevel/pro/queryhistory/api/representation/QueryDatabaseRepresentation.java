package com.quabevel.pro.queryhistory.api.representation;

import java.time.Instant;

import javax.annotation.Nullable;

/** A database a query ran on; no database name means the connection's default one. */
public record QueryDatabaseRepresentation(String connectionId, @Nullable String databaseName, Instant lastUsed) {
}
