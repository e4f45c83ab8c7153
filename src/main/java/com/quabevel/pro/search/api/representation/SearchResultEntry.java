/*
 * Jackson writes the properties in snake case, such as entity_id. SearchResultEntryMapper copies
 * the common fields from the indexed document, and additionalProperties holds whatever a
 * provider's mapper adds, empty by default.
 */
package com.quabevel.pro.search.api.representation;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Value;

/** One search hit. */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SearchResultEntry {
    float score;
    String entityId;
    /** The id of the provider that indexed the document, such as "catalog". */
    String documentType;
    @Nullable
    String title;
    @Nullable
    String content;
    @Nullable
    String description;
    @Nullable
    Instant timestamp;
    @Nullable
    String icon;
    Map<String, Object> additionalProperties;
}
