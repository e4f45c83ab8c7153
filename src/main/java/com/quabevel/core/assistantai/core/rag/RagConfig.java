/*
 * A record of retrieval limits, with one shared instance for documentation retrieval.
 */
package com.quabevel.core.assistantai.core.rag;

/** How much retrieved content a request gets, and how close a match it must be. */
public record RagConfig(int maxResults, double minScore) {

    /**
     * At most 5 results. The 0.6 minScore reaches the sources through the config passed to them.
     */
    private static final RagConfig DOCUMENTATION = new RagConfig(5, 0.6);

    /** The retrieval from the product documentation that every provider uses. */
    public static RagConfig documentation() {
        return DOCUMENTATION;
    }
}
