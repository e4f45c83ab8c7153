/*
 * Adds the fixed Markdown answer-format rule. The constant is package-visible so that
 * AssistantInstructions can reuse the same text.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;

/** Asks for the answer format the client renders. */
public class FormatPrompt implements ContextMiddleware {

    static final String FORMAT = "Answer in Markdown. Put SQL in ```sql code blocks.";

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        context.addInstructions(FORMAT);
    }
}
