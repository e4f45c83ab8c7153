package com.quabevel.core.assistantai.api.history;

import java.time.Instant;
import java.util.List;

/** A shared chat as a viewer sees it: the messages up to the moment it was shared. */
public record SharedChatViewRepresentation(String shareToken, String title, String ownerName, Instant sharedAt,
                                           List<ChatHistoryMessageRepresentation> messages,
                                           List<ContextResourceDataRepresentation> contextResources) {
}
