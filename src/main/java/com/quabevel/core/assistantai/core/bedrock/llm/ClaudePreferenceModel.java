/*
 * Describes one Claude model served through Bedrock. It adds three things to the shared Bedrock
 * model settings: the API type used to call the model, a cache-support flag and a fixed
 * output-token ceiling.
 */
package com.quabevel.core.assistantai.core.bedrock.llm;

import com.quabevel.core.assistantai.core.bedrock.BedrockPreferenceModel;
import com.quabevel.core.assistantai.core.llm.model.claude.SupportedAPIType;

import javax.annotation.Nullable;

public final class ClaudePreferenceModel extends BedrockPreferenceModel
{
    /**
     * Shared by every instance, so getMaxOutputTokens returns 64,000 whatever model id or API type
     * was given.
     */
    private static final int MAX_OUTPUT_TOKENS = 64_000;

    private final SupportedAPIType apiType;

    private final boolean isCacheSupported;

    /**
     * Passes the nullable version up to the parent. The second constructor omits it and calls the
     * parent overload that takes no version, but stores the same two fields.
     */
    public ClaudePreferenceModel(final String id, final String name, final SupportedAPIType apiType, @Nullable final String version, final boolean isCrossRegion, final boolean isCacheSupported, final boolean isThinkingSupported, final boolean isAdaptiveThinking)
    {
        super(id, name, version, isCrossRegion, isThinkingSupported, isAdaptiveThinking);
        this.apiType = apiType;
        this.isCacheSupported = isCacheSupported;
    }

    public ClaudePreferenceModel(final String id, final String name, final SupportedAPIType apiType, final boolean isCrossRegion, final boolean isCacheSupported, final boolean isThinkingSupported, final boolean isAdaptiveThinking)
    {
        super(id, name, isCrossRegion, isThinkingSupported, isAdaptiveThinking);
        this.apiType = apiType;
        this.isCacheSupported = isCacheSupported;
    }

    public int getMaxOutputTokens()
    {
        return MAX_OUTPUT_TOKENS;
    }

    public SupportedAPIType getApiType()
    {
        return this.apiType;
    }

    public boolean isCacheSupported()
    {
        return this.isCacheSupported;
    }
}
