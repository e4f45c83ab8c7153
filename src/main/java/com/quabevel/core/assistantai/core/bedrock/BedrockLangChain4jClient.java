/*
 * Adapts Bedrock to the shared LangChain client. The streaming model comes from a factory passed
 * in at construction, and the model name comes from the preferences.
 */
package com.quabevel.core.assistantai.core.bedrock;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.core.assistantai.infrastructure.llm.StreamingChatModelExt;
import com.quabevel.pro.user.api.UserClientService;

import dev.langchain4j.model.chat.StreamingChatModel;

import java.util.function.Function;

/** Amazon Bedrock through the model the streaming provider builds. */
public class BedrockLangChain4jClient extends AbstractLangChainClient<BedrockPreferences> {

    /**
     * The factory is asked again on every chatModel call, and the Boolean flag is the only input
     * this class gives it.
     */
    private final Function<Boolean, StreamingChatModelExt> modelFactory;

    public BedrockLangChain4jClient(final BedrockPreferences preferences, final ToolManager toolManager,
            final SmartContentRetriever contentRetriever, final UserClientService userClientService,
            final Function<Boolean, StreamingChatModelExt> modelFactory) {
        super(preferences, toolManager, contentRetriever, userClientService);
        this.modelFactory = modelFactory;
    }

    @Override
    protected StreamingChatModel chatModel() {
        // No agent system prompt: the one-shot calls bring their own instructions.
        return modelFactory.apply(false);
    }

    @Override
    protected String modelName() {
        // The name is read from the preferences, not from the model the factory builds.
        return preferences.modelName();
    }
}
