/*
 * Records a tool call in a history message, with its id, tool name, text, arguments and optional
 * state.
 */
package com.quabevel.core.assistantai.core.model.history.block;

import com.quabevel.core.assistantai.agentv2.api.ToolPartState;
import com.quabevel.core.assistantai.core.model.history.HistoryContentBlock;

import java.util.Map;

import javax.annotation.Nullable;

public record ToolCallHistoryBlock(
        String toolCallId, String toolName, String text, Map<String, Object> args, @Nullable ToolPartState state)
        implements HistoryContentBlock {
}
