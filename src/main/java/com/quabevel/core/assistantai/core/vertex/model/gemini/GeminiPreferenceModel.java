/*
 * Describes one Gemini model on Vertex AI; the window is fixed at 1,048,576 tokens for all of
 * them, so only id and name vary.
 */
package com.quabevel.core.assistantai.core.vertex.model.gemini;

import com.quabevel.core.assistantai.core.vertex.VertexPreferenceModel;

/** A Gemini model on Vertex AI; every one of them has a window of 2^20 tokens. */
public final class GeminiPreferenceModel extends VertexPreferenceModel {

    private static final long CONTEXT_WINDOW_TOKENS = 1_048_576L;

    public GeminiPreferenceModel(final String id, final String name) {
        super(id, name, CONTEXT_WINDOW_TOKENS);
    }
}
