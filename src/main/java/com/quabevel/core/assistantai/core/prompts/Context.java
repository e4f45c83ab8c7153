/*
 * Collects system instructions in insertion order plus one user prompt, and joins the instructions
 * with blank lines when systemPrompt is called.
 */
package com.quabevel.core.assistantai.core.prompts;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What a one-shot call tells the model besides the history: the system instructions, in the order
 * they were added, and the user prompt when it differs from the request's own message.
 */
public final class Context {

    private final List<String> instructions = new ArrayList<>();
    @Nullable
    private String userPrompt;

    public Context addInstructions(final String text) {
        // Null or blank text is dropped and the rest is stripped. Optional parts can therefore be
        // added without checks, and no empty paragraph appears.
        if (text != null && !text.isBlank()) {
            instructions.add(text.strip());
        }
        return this;
    }

    public Context userPrompt(final String prompt) {
        // A later call replaces an earlier prompt, and null clears it.
        this.userPrompt = prompt;
        return this;
    }

    @Nullable
    public String userPrompt() {
        return userPrompt;
    }

    public String systemPrompt() {
        // With no instructions, this gives an empty string.
        return String.join("\n\n", instructions);
    }
}
