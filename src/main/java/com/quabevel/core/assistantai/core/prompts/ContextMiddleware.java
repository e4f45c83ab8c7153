/*
 * The contract of one inline-chat context step: each step changes the shared Context in place and
 * returns nothing.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;

/** One step of building the context of an inline chat call. */
public interface ContextMiddleware {

    void apply(Context context, ChatRequest request, PromptExecutionContext executionContext);
}
