package com.quabevel.core.assistantai.core.model.history;

/** One block of a history message's content. */
public interface HistoryContentBlock {
}
