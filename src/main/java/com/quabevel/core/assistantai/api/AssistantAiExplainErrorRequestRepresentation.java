/*
 * An immutable, Jackson-deserializable request built through Lombok. createdAt may be absent, and
 * retryRequested is false unless set.
 */
package com.quabevel.core.assistantai.api;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/** A request to explain the error a query gave. */
@Value
@Builder
@Jacksonized
public class AssistantAiExplainErrorRequestRepresentation {
    String chatId;
    String messageId;
    String query;
    String error;
    Long createdAt;
    boolean retryRequested;
}
