/*
 * A stored chat message built from ordered content blocks, plus an optional thinking block. The
 * canonical constructor requires at least one block and a non-blank role. A shorter constructor
 * wraps plain text in a single block. `content()` joins the text of all blocks back into one
 * string. The nested block record carries text or tool-call details, and its shorter constructors
 * set the trailing optional fields to null.
 */
package com.quabevel.core.assistantai.api.history;

import com.quabevel.core.assistantai.api.CatalogItemSuggestionRepresentation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public record ChatHistoryTextMessageRepresentation(
        String id,
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> contentBlocks,
        @Nullable ChatHistoryTextMessageRepresentation.ContentBlockRepresentation thinking,
        String role,
        Long createdAt,
        List<CatalogItemSuggestionRepresentation> catalogItemSuggestions
) implements ChatHistoryMessageRepresentation {

    public ChatHistoryTextMessageRepresentation(String id, String content, String role, Long createdAt, List<CatalogItemSuggestionRepresentation> catalogItemSuggestions) {
        // For example, content "Hi" becomes one block with type "text", text "Hi" and all tool
        // fields null; thinking is null as well.
        this(id, List.of(new ContentBlockRepresentation("text", content, null, null, null, null, null)), null, role, createdAt, catalogItemSuggestions);
    }

    public ChatHistoryTextMessageRepresentation(
            String id, List<ContentBlockRepresentation> contentBlocks,
            @Nullable ContentBlockRepresentation thinking,
            String role, Long createdAt, List<CatalogItemSuggestionRepresentation> catalogItemSuggestions) {
        // A null list fails here with a NullPointerException before any check runs, and an empty
        // list is rejected. The id, createdAt and suggestions fields are not validated.
        if (contentBlocks.isEmpty()) {
            throw new IllegalArgumentException("Content blocks cannot be empty");
        }
        if (role == null || role.isBlank()) {
            throw new IllegalArgumentException("Role cannot be null or blank");
        }
        this.id = id;
        this.contentBlocks = contentBlocks;
        this.thinking = thinking;
        this.role = role;
        this.createdAt = createdAt;
        this.catalogItemSuggestions = catalogItemSuggestions;
    }

    // Concatenates text from all content blocks
    public String content() {
        // Blocks are joined with no separator, so blocks with text "Hel" and "lo" yield "Hello".
        // The thinking block is not part of the result.
        return contentBlocks().stream()
                .map(ContentBlockRepresentation::text)
                .collect(Collectors.joining(""));
    }

    /**
     * One block of a message. The tool-call fields, state, tailStartId, title and metadata are
     * nullable, so plain text blocks can leave them empty.
     */
    @SuppressWarnings("RedundantModifier")
    public record ContentBlockRepresentation(
            String type,
            String text,
            @Nullable String toolCallId,
            @Nullable String toolName,
            @Nullable Map<String, Object> toolCallArguments,
            @Nullable String state,
            @Nullable String tailStartId,
            @Nullable String title,
            @Nullable Map<String, Object> metadata
    ) {
        public ContentBlockRepresentation(
                String type,
                String text,
                @Nullable String toolCallId,
                @Nullable String toolName,
                @Nullable Map<String, Object> toolCallArguments,
                @Nullable String state,
                @Nullable String tailStartId
        ) {
            // The seven-argument form leaves title and metadata null.
            this(type, text, toolCallId, toolName, toolCallArguments, state, tailStartId, null, null);
        }

        public ContentBlockRepresentation(
                String type,
                String text,
                @Nullable String toolCallId,
                @Nullable String toolName,
                @Nullable Map<String, Object> toolCallArguments,
                @Nullable String state,
                @Nullable String tailStartId,
                @Nullable String title
        ) {
            // The eight-argument form leaves only metadata null.
            this(type, text, toolCallId, toolName, toolCallArguments, state, tailStartId, title, null);
        }
    }

}
