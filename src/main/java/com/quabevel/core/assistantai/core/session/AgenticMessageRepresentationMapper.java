/*
 * Converts agent conversation messages into chat-history representations for a client.
 * toRepresentations walks the messages in order and dispatches user and assistant messages to
 * builders that turn their parts into content blocks. Assistant tool calls first pass through the
 * caller-supplied clientView operator, such as a ClientToolView function. A message that yields no
 * blocks is dropped, so the output can be shorter than the input. The class is a stateless static
 * utility.
 */
package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.Part.CompactionPart;
import com.quabevel.core.assistantai.agentv2.api.Part.ReasoningPart;
import com.quabevel.core.assistantai.agentv2.api.Part.TextPart;
import com.quabevel.core.assistantai.agentv2.api.Part.ToolPart;
import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryTextMessageRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

public final class AgenticMessageRepresentationMapper {

    private static final String ROLE_USER = "user";
    /**
     * Assistant messages are labelled with this role string in the history output.
     */
    private static final String ROLE_ASSISTANT = "system";

    private static final String BLOCK_TEXT = "text";
    private static final String BLOCK_TOOL_CALL_CONTENT = "tool_call_content";
    private static final String BLOCK_COMPACTION_BOUNDARY = "compaction_boundary";

    /**
     * The private constructor prevents instantiation; all members are static.
     */
    private AgenticMessageRepresentationMapper() {}

    public static List<ChatHistoryMessageRepresentation> toRepresentations(List<Message> messages,
                                                                             UnaryOperator<ToolPart> clientView) {
        List<ChatHistoryMessageRepresentation> result = new ArrayList<>();
        for (Message message : messages) {
            // A pattern switch with no default compiles only if it is exhaustive. A new Message
            // subtype would therefore need a case here.
            switch (message) {
                case Message.User user -> addUser(result, user);
                case Message.Assistant assistant -> addAssistant(result, assistant, clientView);
            }
        }
        // Returns an unmodifiable snapshot of the collected entries.
        return List.copyOf(result);
    }

    // -- User messages --

    private static void addUser(List<ChatHistoryMessageRepresentation> result, Message.User user) {
        // Separate lists put compaction boundaries first whatever the part order. For example,
        // parts [Text a, Compaction s, Text b] become [boundary s, text a, text b].
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> compactionBlocks = new ArrayList<>();
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> textBlocks = new ArrayList<>();
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> blocks = new ArrayList<>();
        for (Part part : user.parts()) {
            if (part instanceof CompactionPart c) {
                // The summary becomes the block content, and tailStartId fills the last
                // constructor slot.
                compactionBlocks.add(new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
                        BLOCK_COMPACTION_BOUNDARY, c.summary(), null, null, null, null, c.tailStartId()));
            } else if (part instanceof TextPart t) {
                textBlocks.add(textBlock(t.content()));
            }
            // Other part types are ignored.
        }
        // Compaction boundaries always come first.
        blocks.addAll(compactionBlocks);
        blocks.addAll(textBlocks);
        // A user message whose parts are all of other types produces no history entry.
        if (blocks.isEmpty()) {
            return;
        }
        result.add(new ChatHistoryTextMessageRepresentation(
                user.id(),
                blocks,
                null,
                ROLE_USER,
                user.createdAt(),
                List.of()
        ));
    }

    // -- Assistant messages --

    private static void addAssistant(List<ChatHistoryMessageRepresentation> result,
                                     Message.Assistant assistant,
                                     UnaryOperator<ToolPart> clientView) {
        // Text blocks come first, then every completed tool call as seen through the client view.
        // Only the first reasoning part becomes `thinking`.
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> blocks = new ArrayList<>();
        // This stays null unless the message has a reasoning part; it is then passed as the
        // entry's thinking block.
        ChatHistoryTextMessageRepresentation.ContentBlockRepresentation thinking = null;

        for (Part part : assistant.parts()) {
            // A later reasoning part fails this test, and because it is not a TextPart it is
            // dropped entirely.
            if (part instanceof ReasoningPart r && thinking == null) {
                thinking = textBlock(r.content());
            } else if (part instanceof TextPart t) {
                blocks.add(textBlock(t.content()));
            }
        }
        // A second pass places tool blocks after all text blocks, however they were interleaved.
        // Only completed parts reach clientView, and the state name is lower-cased, so COMPLETED
        // becomes "completed".
        assistant.parts().stream()
                .filter(ToolPart.class::isInstance)
                .map(ToolPart.class::cast)
                .filter(ToolPart::isCompleted)
                .map(clientView)
                .forEach(shown -> blocks.add(new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
                        BLOCK_TOOL_CALL_CONTENT,
                        shown.output(),
                        shown.toolCallId(),
                        shown.name(),
                        shown.input(),
                        shown.state().name().toLowerCase(Locale.ROOT),
                        null,
                        shown.title(),
                        metadataOrNull(shown)
                )));

        // An assistant message with only reasoning, or only unfinished tool calls, is dropped, and
        // its thinking block with it.
        if (blocks.isEmpty()) {
            return;
        }

        result.add(new ChatHistoryTextMessageRepresentation(
                assistant.id(),
                blocks,
                thinking,
                ROLE_ASSISTANT,
                assistant.createdAt(),
                List.of()
        ));
    }

    // -- Helpers --

    @Nullable
    private static Map<String, Object> metadataOrNull(ToolPart part) {
        // An empty metadata map becomes null, so the block carries no metadata value rather than
        // an empty map.
        return part.metadata().isEmpty() ? null : part.metadata();
    }

    /**
     * A plain text block fills only the type and the content; every other slot is null.
     */
    private static ChatHistoryTextMessageRepresentation.ContentBlockRepresentation textBlock(String content) {
        return new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
                BLOCK_TEXT, content, null, null, null, null, null
        );
    }
}
