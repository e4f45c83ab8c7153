package com.quabevel.core.assistantai.api.history;

import java.time.Instant;

import javax.annotation.Nullable;

/** One chat in the chat list, without its messages. */
public record ChatHistoryMetadataRepresentation(String chatId, String title, Instant updatedAt, boolean shared,
                                                @Nullable String shareToken) {
}
