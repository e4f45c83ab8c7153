/*
 * Pairs a request's answer messages with its metadata.
 */
package com.quabevel.core.assistantai.core.model;

import java.util.List;

/** The messages a model gave for one request, with what the tracking of the call needs to know. */
public record ChatAnswer(Metadata metadata, List<ChatMessage> messages) {

    /**
     * Newest message; throws NoSuchElementException when the list is empty.
     */
    public ChatMessage lastMessage() {
        return messages.getLast();
    }

    public record Metadata(boolean isMetadataShared, String modelName, boolean isThingkingUsed) {
    }
}
