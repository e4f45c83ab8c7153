package com.quabevel.core.assistantai.core.model.history.block;

import com.quabevel.core.assistantai.core.model.history.HistoryContentBlock;

/** Marks where a compacted history resumes: messages before tailStartId are replaced by the summary. */
public record CompactionBoundaryBlock(boolean auto, boolean overflow, String tailStartId, String summary)
        implements HistoryContentBlock {
}
