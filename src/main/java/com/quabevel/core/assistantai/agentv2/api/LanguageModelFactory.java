package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

/**
 * Builds language model calls for an agent configuration.
 */
public interface LanguageModelFactory {

    /**
     * Build a call for an agent.
     *
     * @param config the agent configuration, including model spec and system prompt
     * @param messages the conversation messages
     * @param tools the tool definitions available to the model
     * @return a call instance bound to the model and conversation messages
     */
    LanguageModelCall create(AgentConfig config, List<Message> messages, List<ToolDefinition> tools);

    /** One-shot structured-output call with a single system prompt. */
    default <T> T call(String model, String userInput, String systemPrompt, Class<T> returnType) {
        // This goes through the uncancellable chatSync overload.
        LanguageModelCall llmCall = adHoc(model, userInput, systemPrompt);
        return llmCall.chatSync(returnType);
    }

    /** One-shot structured-output call returning a list. */
    default <T> List<T> callList(String model, String userInput, String systemPrompt, Class<T> element) {
        LanguageModelCall llmCall = adHoc(model, userInput, systemPrompt);
        return llmCall.chatSyncList(element);
    }

    /** Agent id used for one-shot calls. */
    String AD_HOC = "ad-hoc";

    /** Build a one-step call with the given system prompt and a single user message, and no tools. */
    private LanguageModelCall adHoc(String model, String userInput, String systemPrompt) {
        // The one-shot agent gets a single step, an allow-all ruleset and system extensions turned
        // off. List.of throws NullPointerException if systemPrompt is null.
        AgentConfig adHocAgent = new AgentConfig(AD_HOC, List.of(systemPrompt), model, 1,
                List.of(PermissionRule.ALLOW_ALL), false);
        // The tool list is empty, so the model has no tools to call. The user message is created
        // with Message.User.unsaved.
        return create(adHocAgent, List.of(Message.User.unsaved(userInput)), List.of());
    }
}
