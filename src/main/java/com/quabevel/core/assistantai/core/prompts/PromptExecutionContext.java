package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.PublicAiService;

/** The call a context is built for: which provider will answer it. */
public record PromptExecutionContext(PublicAiService aiService) {
}
