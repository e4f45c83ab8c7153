/*
 * Asks ToolManager for the command at the start of the message and adds the matching tool's
 * instructions to the context.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.google.inject.Inject;

/** Adds the instructions of the command the user's message starts with, such as /explain. */
public class ToolPrompt implements ContextMiddleware {

    private final ToolManager toolManager;

    @Inject
    public ToolPrompt(final ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        // Nothing is added when no command is found, and blank tool instructions are dropped by
        // addInstructions.
        toolManager.findCommand(request.message()).ifPresent(tool -> context.addInstructions(tool.instructions()));
    }
}
