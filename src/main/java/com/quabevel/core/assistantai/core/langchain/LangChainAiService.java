/*
 * Maps each one-shot action onto one generic chat. An AssistantInstructions method turns the
 * request into a Context, and chatWithContext passes context and request to a client. The supplier
 * is asked for a client on every call, and no client is kept between calls.
 */
package com.quabevel.core.assistantai.core.langchain;

import com.quabevel.core.assistantai.core.AssistantAiPreferences;
import com.quabevel.core.assistantai.core.PublicAiService;
import com.quabevel.core.assistantai.core.model.ChatAnswer;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.core.assistantai.core.prompts.Context;

import java.util.function.Supplier;

/**
 * The one-shot calls of a platform whose client comes from a supplier; the supplier reads the
 * current preferences, so a changed setting takes effect on the next call.
 */
public abstract class LangChainAiService<P extends AssistantAiPreferences> implements PublicAiService {

    /**
     * Whatever this returns serves exactly one chat.
     */
    private final Supplier<? extends AbstractLangChainClient<P>> client;
    private final AssistantInstructions instructions;

    protected LangChainAiService(final Supplier<? extends AbstractLangChainClient<P>> client,
            final AssistantInstructions instructions) {
        this.client = client;
        this.instructions = instructions;
    }

    @Override
    public ChatAnswer chatWithContext(final Context context, final ChatRequest request) {
        // Blocks until the client's chat returns, since that call waits for the whole stream.
        return client.get().chat(context, request);
    }

    @Override
    public ChatAnswer explain(final ChatRequest request) {
        // The actions differ only in the instructions method that builds the context; the request
        // goes to the chat unchanged.
        return chatWithContext(instructions.explain(request), request);
    }

    @Override
    public ChatAnswer optimize(final ChatRequest request) {
        return chatWithContext(instructions.optimize(request), request);
    }

    @Override
    public ChatAnswer explainError(final ChatRequest request) {
        return chatWithContext(instructions.explainError(request), request);
    }

    @Override
    public ChatAnswer explainPlan(final ChatRequest request) {
        return chatWithContext(instructions.explainPlan(request), request);
    }
}
