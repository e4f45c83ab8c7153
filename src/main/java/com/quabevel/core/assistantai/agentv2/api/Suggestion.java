package com.quabevel.core.assistantai.agentv2.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A contextual, advisory chat prompt — one candidate of a suggestion set.
 *
 * <p>{@code id} discriminates sibling candidates that share a {@code category}:
 * a client renders several suggestions of one category (e.g. one per table)
 * and must key per-suggestion state on it.
 *
 * <p>Advisory only — these prefill the chat input and a suspending interrupt
 * may follow (SAML sign-in, a permission ask), exactly as if the user had
 * typed the prompt.
 */
public record Suggestion(String id, String category, String label, String prompt, Map<String, Object> metadata) {

    /**
     * Canonical constructor; {@code metadata} is copied immutably and keeps
     * its insertion order.
     */
    public Suggestion {
        // Copying into a LinkedHashMap keeps insertion order and detaches the record from the
        // caller's map. A null metadata throws NullPointerException.
        metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    /** Creates a suggestion with a freshly generated id. */
    public static Suggestion of(
            String category, String label, String prompt, Map<String, Object> metadata) {
        // A random UUID keeps sibling candidates of one category distinct, even with equal label
        // and prompt.
        return new Suggestion(UUID.randomUUID().toString(), category, label, prompt, metadata);
    }
}
