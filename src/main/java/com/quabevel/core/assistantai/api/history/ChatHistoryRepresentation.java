/*
 * A whole chat as clients get it: its messages, its attached context resources, the time of its
 * last update, and a title that may be null.
 */
package com.quabevel.core.assistantai.api.history;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

public record ChatHistoryRepresentation(String chatId, Instant updatedAt, @Nullable String title,
                                        List<ChatHistoryMessageRepresentation> messages,
                                        List<ContextResourceDataRepresentation> contextResources) {
}
