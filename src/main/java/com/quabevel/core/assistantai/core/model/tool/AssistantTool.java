/*
 * Names a slash command and the instructions it gives the model.
 */
package com.quabevel.core.assistantai.core.model.tool;

/** A command the user can start an inline chat with, and the instructions it gives the model. */
public record AssistantTool(String name, String description, String instructions) {

    /**
     * The name with a leading slash, so "fix" gives "/fix".
     */
    public String command() {
        return "/" + name;
    }
}
