/*
 * Declares web search that returns its results as one Markdown text.
 */
package com.quabevel.core.assistantai.core.model;

/** Searches the web; results come back as Markdown for the model. */
public interface WebSearch {

    /**
     * A search over the whole web.
     */
    SearchResult search(String query);

    /** A search restricted to one domain. */
    SearchResult searchSite(String query, String site);

    record SearchResult(String markdown) {}
}
