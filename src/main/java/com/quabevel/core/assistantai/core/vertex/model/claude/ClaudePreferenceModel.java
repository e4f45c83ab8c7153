/*
 * Describes one Claude model on Vertex AI: every instance shares the 200,000-token window and the
 * 64,000-token output cap, and only id, name and the cache flag vary.
 */
package com.quabevel.core.assistantai.core.vertex.model.claude;

import com.quabevel.core.assistantai.core.vertex.VertexPreferenceModel;

import lombok.Getter;

/** A Claude model on Vertex AI: a 200k-token window and a fixed output cap. */
public final class ClaudePreferenceModel extends VertexPreferenceModel {

    private static final long CONTEXT_WINDOW_TOKENS = 200_000L;
    private static final int MAX_OUTPUT_TOKENS = 64_000;

    @Getter
    private final boolean isCacheSupported;

    public ClaudePreferenceModel(final String id, final String name, final boolean isCacheSupported) {
        super(id, name, CONTEXT_WINDOW_TOKENS);
        this.isCacheSupported = isCacheSupported;
    }

    /**
     * The same for every instance, hence a constant rather than a field.
     */
    public int getMaxOutputTokens() {
        return MAX_OUTPUT_TOKENS;
    }
}
