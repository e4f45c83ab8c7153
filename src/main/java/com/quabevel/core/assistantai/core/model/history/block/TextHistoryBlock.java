/*
 * Holds a plain text block in a history message.
 */
package com.quabevel.core.assistantai.core.model.history.block;

import com.quabevel.core.assistantai.core.model.history.HistoryContentBlock;

public record TextHistoryBlock(String text) implements HistoryContentBlock {
}
