package com.quabevel.core.assistantai.core.rag.api;

import com.quabevel.core.assistantai.api.AccuracyLevel;

/** A catalog item that the retrieval found for a request and that the answer may rest on. */
public record CatalogItemSuggestion(String id, String description, AccuracyLevel accuracyLevel) {
}
