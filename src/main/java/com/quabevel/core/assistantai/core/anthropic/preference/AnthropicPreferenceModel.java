package com.quabevel.core.assistantai.core.anthropic.preference;

import com.quabevel.core.assistantai.core.anthropic.thinking.ThinkingCapableModel;
import com.quabevel.core.assistantai.core.llm.model.claude.SupportedAPIType;
import lombok.Getter;

import java.beans.ConstructorProperties;

/**
 * Immutable description of one model; the three flags decide which system preference fields are
 * visible for it.
 */
public class AnthropicPreferenceModel implements ThinkingCapableModel {
    // Output token ceiling reported for every model.
    private static final int MAX_OUTPUT_TOKENS = 64_000;

    @Getter
    private final String id;

    @Getter
    private final String name;

    @Getter
    private final SupportedAPIType apiType;

    /** Whether this model supports prompt caching. */
    @Getter
    private final boolean isCacheSupported;

    /** Whether this model supports extended thinking. */
    @Getter
    private final boolean isThinkingSupported;

    /**
     * Whether this model uses adaptive thinking with an effort level rather than the
     * legacy thinking form.
     */
    @Getter
    private final boolean isAdaptiveThinking;

    /**
     * Every model reports the same ceiling, whatever its id.
     */
    public int getMaxOutputTokens() {
        return MAX_OUTPUT_TOKENS;
    }

    /**
     * The names must match the constructor parameters in order, since tools that bind properties
     * to constructor arguments map them by position.
     */
    @ConstructorProperties({"id", "name", "apiType", "isCacheSupported", "isThinkingSupported",
            "isAdaptiveThinking"})
    public AnthropicPreferenceModel(final String id, final String name, final SupportedAPIType apiType,
            final boolean isCacheSupported, final boolean isThinkingSupported, final boolean isAdaptiveThinking) {
        this.id = id;
        this.name = name;
        this.apiType = apiType;
        this.isCacheSupported = isCacheSupported;
        this.isThinkingSupported = isThinkingSupported;
        this.isAdaptiveThinking = isAdaptiveThinking;
    }
}
