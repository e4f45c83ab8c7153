/*
 * Adds the inline-chat instruction and sets the user prompt. The prompt is the message with its
 * command stripped by ToolManager, plus the editor's code.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.google.inject.Inject;

/** Says what an inline chat is, and makes the user prompt from the instruction and the editor's code. */
public class InlineChatPrompt implements ContextMiddleware {

    private final ToolManager toolManager;

    @Inject
    public InlineChatPrompt(final ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        context.addInstructions("""
                The user asks about the code open in the editor. When the request changes the code, answer with \
                the whole changed code; otherwise answer the question briefly.""");
        // A null message gives an empty instruction and never reaches stripCommand.
        final String instruction = request.message() == null ? "" : toolManager.stripCommand(request.message());
        // Missing or blank code leaves the instruction alone. Otherwise the code follows after a
        // blank line in an sql fence, for example "add a limit", a blank line, then the select in
        // a fence.
        context.userPrompt(request.code() == null || request.code().isBlank()
                ? instruction
                : instruction + "\n\nCode in the editor:\n```sql\n" + request.code() + "\n```");
    }
}
