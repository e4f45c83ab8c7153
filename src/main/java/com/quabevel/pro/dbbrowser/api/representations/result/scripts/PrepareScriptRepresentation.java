package com.quabevel.pro.dbbrowser.api.representations.result.scripts;

import java.util.Collection;
import java.util.List;

/**
 * A script split into the blocks that will run, with the parameters they use. Block ids are passed back to
 * run the blocks.
 */
public record PrepareScriptRepresentation(List<Block> blocks, Collection<QueryParameterRepresentation> parameters) {

    /** One block: its text and where it stands in the script (start inclusive, end exclusive). */
    public record Block(String id, String sql, int start, int end) {
    }
}
