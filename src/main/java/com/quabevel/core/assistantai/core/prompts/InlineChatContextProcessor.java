/*
 * Runs every bound ContextMiddleware over a new Context that already holds the application
 * instructions, and returns the filled Context.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.llm.model.ApplicationInstructions;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;

/** Builds the context of an inline chat call: the application instructions, then each middleware in binding order. */
public class InlineChatContextProcessor {

    private final ApplicationInstructions applicationInstructions;
    private final List<ContextMiddleware> middlewares;

    @Inject
    public InlineChatContextProcessor(final ApplicationInstructions applicationInstructions,
            final Set<ContextMiddleware> middlewares) {
        this.applicationInstructions = applicationInstructions;
        // The set is copied into a list once. Its iteration order fixes the order of the
        // instruction paragraphs and decides which userPrompt call wins.
        this.middlewares = List.copyOf(middlewares);
    }

    public Context process(final ChatRequest request, final PromptExecutionContext executionContext) {
        final Context context = new Context().addInstructions(applicationInstructions.text());
        // Each middleware sees the instructions added before it, and a later userPrompt call
        // replaces an earlier one.
        middlewares.forEach(middleware -> middleware.apply(context, request, executionContext));
        return context;
    }
}
