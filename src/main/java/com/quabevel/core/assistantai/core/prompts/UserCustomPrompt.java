/*
 * Appends the custom prompt from CustomPromptService, after a fixed lead-in sentence, when one is
 * present.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.CustomPromptService;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.google.inject.Inject;

/** Adds the user's own instructions when custom prompting is on. */
public class UserCustomPrompt implements ContextMiddleware {

    private final CustomPromptService customPromptService;

    @Inject
    public UserCustomPrompt(final CustomPromptService customPromptService) {
        this.customPromptService = customPromptService;
    }

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        // Uses the same wording as AssistantInstructions.base, so inline and one-shot calls
        // present the user's instructions the same way. An empty Optional adds nothing.
        customPromptService.customPrompt()
                .ifPresent(prompt -> context.addInstructions("Follow these instructions of the user:\n" + prompt));
    }
}
