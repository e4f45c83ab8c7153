/*
 * Keeps the fixed list of slash commands. findCommand recognises one at the start of a message,
 * and stripCommand uses it to remove the command before the prompt goes to the model.
 */
package com.quabevel.core.assistantai.core.model.tool;

import java.util.List;
import java.util.Optional;

/** The commands of the one-shot assistant, which the client offers as /name in its chat input. */
public class ToolManager {

    /**
     * Order counts, since findCommand returns the first match.
     */
    private static final List<AssistantTool> TOOLS = List.of(
            new AssistantTool("explain", "Explain what the code does",
                    "Explain what the given code does, step by step, in plain language."),
            new AssistantTool("optimize", "Make the code faster or simpler",
                    "Rewrite the given code so that it runs faster or reads more simply, keep its result the same, "
                            + "and say briefly what changed."),
            new AssistantTool("fix", "Find and fix errors in the code",
                    "Find the errors in the given code and return the corrected code with a short note per fix."));

    public List<AssistantTool> tools() {
        return TOOLS;
    }

    /** The tool whose command the message starts with. */
    public Optional<AssistantTool> findCommand(final String message) {
        // A null message matches no command.
        if (message == null) {
            return Optional.empty();
        }
        final String trimmed = message.stripLeading();
        // Leading whitespace is ignored. The command must stand alone or be followed by a space or
        // newline, so "/fixit" matches nothing.
        return TOOLS.stream()
                .filter(tool -> trimmed.equals(tool.command()) || trimmed.startsWith(tool.command() + " ")
                        || trimmed.startsWith(tool.command() + "\n"))
                .findFirst();
    }

    /** The message without the command it starts with. */
    public String stripCommand(final String message) {
        // "  /fix\n select 1" gives "select 1"; a message with no command, including null, is
        // returned unchanged.
        return findCommand(message)
                .map(tool -> message.stripLeading().substring(tool.command().length()).strip())
                .orElse(message);
    }
}
