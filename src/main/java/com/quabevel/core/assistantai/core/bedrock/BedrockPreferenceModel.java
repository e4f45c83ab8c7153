/*
 * Base of the models offered on Bedrock. It holds a model's id, name and optional version together
 * with its flags for cross-region calling, thinking and adaptive thinking, and Lombok generates a
 * getter for each field. Subclasses set the flags through one of the two constructors.
 */
package com.quabevel.core.assistantai.core.bedrock;

import com.quabevel.core.assistantai.core.anthropic.thinking.ThinkingCapableModel;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A model Bedrock serves. A cross-region model is called through its inference profile, the model
 * id prefixed with the region's source code.
 */
@Getter
public abstract class BedrockPreferenceModel implements ThinkingCapableModel {

    private final String id;
    private final String name;
    /**
     * Null when the model has no version; the shorter constructor always leaves it null.
     */
    @Nullable
    private final String version;
    private final boolean isCrossRegion;
    private final boolean isThinkingSupported;
    /**
     * Kept separate from isThinkingSupported, and neither constructor checks that the two flags
     * agree.
     */
    private final boolean isAdaptiveThinking;

    protected BedrockPreferenceModel(final String id, final String name, @Nullable final String version,
                                     final boolean isCrossRegion, final boolean isThinkingSupported,
                                     final boolean isAdaptiveThinking) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.isCrossRegion = isCrossRegion;
        this.isThinkingSupported = isThinkingSupported;
        this.isAdaptiveThinking = isAdaptiveThinking;
    }

    protected BedrockPreferenceModel(final String id, final String name, final boolean isCrossRegion,
                                     final boolean isThinkingSupported, final boolean isAdaptiveThinking) {
        this(id, name, null, isCrossRegion, isThinkingSupported, isAdaptiveThinking);
    }
}
