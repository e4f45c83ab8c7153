/*
 * Describes a Llama model on Bedrock together with the Llama 3 prompter that formats its prompts.
 */
package com.quabevel.core.assistantai.core.bedrock.llm;

import com.quabevel.core.assistantai.core.bedrock.BedrockPreferenceModel;
import com.quabevel.core.assistantai.core.llm.model.llama.Llama3Prompter;

import lombok.Getter;

/** A Llama model on Bedrock; it does not think, and its prompts are shaped by its prompter. */
public final class LlamaPreferenceModel extends BedrockPreferenceModel {

    @Getter
    private final Llama3Prompter prompter;

    public LlamaPreferenceModel(final String id, final String name, final Llama3Prompter prompter,
                                final boolean isCrossRegion) {
        // Thinking and adaptive thinking are always off and the version is null, so cross-region
        // use is the only flag that varies.
        super(id, name, isCrossRegion, false, false);
        this.prompter = prompter;
    }
}
