/*
 * A LangChain4j ContentRetriever that joins the results of every ContentSource for a query and
 * cuts the total to maxResults.
 */
package com.quabevel.core.assistantai.core.rag;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.util.List;
import java.util.Set;

/** Asks every content source and keeps at most the configured number of results, in source order. */
public class SmartContentRetriever implements ContentRetriever {

    private final Set<ContentSource> sources;
    private final RagConfig config;

    public SmartContentRetriever(final Set<ContentSource> sources, final RagConfig config) {
        // Set.copyOf makes an immutable set with unspecified iteration order, so the input order
        // does not decide which source's results fill the cap first.
        this.sources = Set.copyOf(sources);
        this.config = config;
    }

    @Override
    public List<Content> retrieve(final Query query) {
        // With a cap of 5 and sources returning 3 and 4 results, the answer holds all results of
        // whichever source comes first, then 2 from the other.
        return sources.stream()
                .flatMap(source -> source.retrieve(query, config).stream())
                .limit(config.maxResults())
                .toList();
    }
}
