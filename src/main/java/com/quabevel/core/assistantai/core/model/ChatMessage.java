/*
 * Holds a message as an ordered list of typed content blocks, optional thinking text, a role and a
 * partial flag that decides how the one-shot client treats it. The sealed ContentBlock interface
 * fixes the block kinds, and each kind reports its wire name through type(). Only text blocks
 * contribute to text(), which is what the LangChain client sends as history.
 */
package com.quabevel.core.assistantai.core.model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * One message of a one-shot chat. A partial message is a streamed piece of an answer that is not
 * complete yet.
 */
public record ChatMessage(
        List<ContentBlock> contentBlocks,
        @Nullable TextBlock thinking,
        ChatRole role,
        boolean partial,
        Long created) {

    /**
     * For messages with no thinking block.
     */
    public ChatMessage(final List<ContentBlock> contentBlocks, final ChatRole role, final boolean partial, final Long created) {
        this(contentBlocks, null, role, partial, created);
    }

    /**
     * Builds a complete system message holding one text block.
     */
    public static ChatMessage newSystemMessage(final String text, final Long created) {
        return new ChatMessage(List.of(new TextBlock(text)), ChatRole.SYSTEM, false, created);
    }

    /** The text blocks joined; tool and summary blocks are left out. */
    public String text() {
        // Blocks are joined with no separator, so text blocks "a" and "b" give "ab"; a message
        // with no text blocks gives an empty string.
        return contentBlocks.stream()
                .filter(TextBlock.class::isInstance)
                .map(block -> ((TextBlock) block).text())
                .collect(Collectors.joining());
    }

    /**
     * Sealed, so these five records are the only block kinds.
     */
    public sealed interface ContentBlock
            permits TextBlock, SummaryBlock, CompactionBoundaryBlock, ToolCallBlock, ToolContentBlock {
        /**
         * Wire name of the block kind, one of the string constants in the records below.
         */
        String type();
    }

    public record TextBlock(String text) implements ContentBlock {
        @Override
        public String type() {
            return "text";
        }
    }

    public record SummaryBlock(String text) implements ContentBlock {
        @Override
        public String type() {
            return "summary_block";
        }
    }

    public record CompactionBoundaryBlock(boolean auto, boolean overflow, String tailStartId, String summary)
            implements ContentBlock {
        @Override
        public String type() {
            return "compaction_boundary";
        }
    }

    public record ToolCallBlock(String toolCallId, String toolName, String text, Map<String, Object> args)
            implements ContentBlock {
        @Override
        public String type() {
            return "tool_call";
        }
    }

    public record ToolContentBlock(String toolCallId, String toolName, String text, Map<String, Object> args)
            implements ContentBlock {
        @Override
        public String type() {
            return "tool_call_content";
        }
    }
}
