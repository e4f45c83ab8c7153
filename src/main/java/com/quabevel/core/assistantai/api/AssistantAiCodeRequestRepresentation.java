/*
 * An immutable request with a Jackson-ready Lombok builder. cursorPosition and createdAt are boxed
 * so they can be absent, and retryRequested is false unless set.
 */
package com.quabevel.core.assistantai.api;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/** A request to explain or optimize code; the cursor position is optional. */
@Value
@Builder
@Jacksonized
public class AssistantAiCodeRequestRepresentation {
    String chatId;
    String messageId;
    String code;
    Integer cursorPosition;
    Long createdAt;
    boolean retryRequested;
}
