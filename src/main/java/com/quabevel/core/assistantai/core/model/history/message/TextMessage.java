/*
 * Records one chat-history message: a string role, its content blocks, optional thinking, creation
 * time and the catalog items suggested with it. The optional step-finish and interrupted records
 * say how the step ended.
 */
package com.quabevel.core.assistantai.core.model.history.message;

import com.quabevel.core.assistantai.core.model.history.ChatHistoryMessage;
import com.quabevel.core.assistantai.core.model.history.HistoryContentBlock;
import com.quabevel.core.assistantai.core.model.history.block.TextHistoryBlock;
import com.quabevel.core.assistantai.core.rag.api.CatalogItemSuggestion;

import java.util.List;

import javax.annotation.Nullable;

/**
 * id, thinking, stepFinish and interrupted may be null; the lists and createdAt carry no such
 * mark.
 */
public record TextMessage(
        @Nullable String id,
        String role,
        List<HistoryContentBlock> contentBlocks,
        @Nullable TextHistoryBlock thinking,
        Long createdAt,
        List<CatalogItemSuggestion> catalogItemSuggestions,
        @Nullable StepFinish stepFinish,
        @Nullable Interrupted interrupted) implements ChatHistoryMessage {

    /** Why the model stopped, and the tokens the step used. */
    public record StepFinish(String reason, long inputTokens, long outputTokens) {
    }

    /** Why an answer ended early, and the message that goes with it. */
    public record Interrupted(String type, @Nullable String message) {
    }
}
