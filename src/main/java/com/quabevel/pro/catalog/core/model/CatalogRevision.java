package com.quabevel.pro.catalog.core.model;

import java.time.Instant;

import javax.annotation.Nullable;

import org.jdbi.v3.json.Json;

/** One stored change of the catalog, which may cover several items. */
public record CatalogRevision(long id, String author, Instant timestamp, @Nullable String message,
                              @Nullable @Json RevisionDetails details) {
}
