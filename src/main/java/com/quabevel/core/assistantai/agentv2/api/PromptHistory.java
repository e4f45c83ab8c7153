/*
 * Ordered message history that cannot be changed; with() returns a new history with the messages
 * appended and leaves the original as it was.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.ArrayList;
import java.util.List;

public record PromptHistory(List<Message> messages) {
    public PromptHistory {
        // List.copyOf throws on a null list or a null message, so a history never holds null.
        messages = List.copyOf(messages);
    }

    public static PromptHistory empty() {
        return new PromptHistory(List.of());
    }

    public PromptHistory with(Message... appended) {
        List<Message> next = new ArrayList<>(messages);
        next.addAll(List.of(appended));
        return new PromptHistory(next);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public int size() {
        return messages.size();
    }
}
