/*
 * The functional contract for a retrieval source: it receives the query and the RagConfig in
 * effect. NOOP returns an empty list for any input.
 */
package com.quabevel.core.assistantai.core.rag;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.query.Query;

import java.util.List;

/** Somewhere retrieval can look for content that helps answer a request. */
@FunctionalInterface
public interface ContentSource {

    /** The source that finds nothing; the set of sources always holds it. */
    ContentSource NOOP = (query, config) -> List.of();

    List<Content> retrieve(Query query, RagConfig config);
}
