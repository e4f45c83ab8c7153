/*
 * Links one user prompt and its assistant answer to a session and a run.
 */
package com.quabevel.core.assistantai.agentv2.api;

import javax.annotation.Nonnull;

public record PromptTurn(@Nonnull String sessionId, @Nonnull String runId, @Nonnull Message.User prompt, @Nonnull Message.Assistant answer) {}
