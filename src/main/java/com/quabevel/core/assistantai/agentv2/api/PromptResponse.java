/*
 * Pairs the prompt history with the assistant turn, and pulls the tool calls and the text out of
 * that turn.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

public record PromptResponse(PromptHistory history, Message.Assistant turn) {

    /**
     * Keeps the tool parts in their original order; the list is empty when the turn has none.
     */
    public List<Part.ToolPart> calls() {
        return turn.parts().stream()
                .filter(Part.ToolPart.class::isInstance)
                .map(Part.ToolPart.class::cast)
                .toList();
    }

    /**
     * Joins the text parts with no separator, unlike the newline join in Message.content.
     * Reasoning and tool output are left out, and a turn without text gives "".
     */
    public String text() {
        return turn.parts().stream()
                .filter(Part.TextPart.class::isInstance)
                .map(Part.TextPart.class::cast)
                .map(Part.TextPart::content)
                .reduce("", String::concat);
    }

}
