/*
 * Formatting happens in two steps: each block is turned into text with format, then the texts are
 * combined with document in the order given.
 */
package com.quabevel.team.semantic.api;

import java.util.List;

/** Renders analytical blocks as the chat's Markdown data blocks. */
public interface AnalyticalBlockFormatter {

    String format(AnalyticalBlock block);

    /** Joins formatted blocks into one document. */
    String document(List<String> parts);
}
