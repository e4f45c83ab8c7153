/*
 * A suggested catalog item: its id, a description and the match accuracy.
 */
package com.quabevel.core.assistantai.api;

public record CatalogItemSuggestionRepresentation(String id, String description, AccuracyLevel accuracyLevel) {
}
