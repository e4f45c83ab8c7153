/*
 * Base of the per-family model descriptions; subclasses fix the context window size, and each
 * family's client recognises them by subclass type.
 */
package com.quabevel.core.assistantai.core.vertex;

import lombok.Getter;

/** A model Vertex AI serves, by id (the Vertex model name) and display name. */
@Getter
public abstract class VertexPreferenceModel {

    private final String id;
    private final String name;
    private final long contextWindowTokens;

    protected VertexPreferenceModel(final String id, final String name, final long contextWindowTokens) {
        this.id = id;
        this.name = name;
        this.contextWindowTokens = contextWindowTokens;
    }
}
