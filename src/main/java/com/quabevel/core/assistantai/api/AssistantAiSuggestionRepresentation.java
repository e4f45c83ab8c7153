/*
 * The API form of an agent suggestion. `from` builds one from a `Suggestion` by passing id,
 * category, label, prompt and metadata through field for field.
 */
package com.quabevel.core.assistantai.api;

import com.quabevel.core.assistantai.agentv2.api.Suggestion;

import java.util.Map;

public record AssistantAiSuggestionRepresentation(
        String id,
        String category,
        String label,
        String prompt,
        Map<String, Object> metadata
) {
    public static AssistantAiSuggestionRepresentation from(final Suggestion suggestion) {
        return new AssistantAiSuggestionRepresentation(suggestion.id(), suggestion.category(), suggestion.label(), suggestion.prompt(), suggestion.metadata());
    }

}
