/*
 * toEntry copies the document's common getters, its type and its score into a SearchResultEntry,
 * and takes the extra properties from the overridable additionalProperties hook.
 */
package com.quabevel.pro.search.api.representation;

import com.quabevel.pro.search.api.index.AbstractIndexDocument;

import java.util.Map;

/** Turns an indexed document into a search hit; providers extend it to add their own properties. */
public class SearchResultEntryMapper<T extends AbstractIndexDocument> {

    /**
     * It holds no state, so one instance serves every provider that adds no properties.
     */
    public static final SearchResultEntryMapper<AbstractIndexDocument> INSTANCE = new SearchResultEntryMapper<>();

    public SearchResultEntry toEntry(final T document, final String documentType, final float score) {
        return new SearchResultEntry(score, document.getEntityId(), documentType, document.getTitle(),
                document.getContent(), document.getDescription(), document.getTimestamp(), document.getIcon(),
                additionalProperties(document));
    }

    /**
     * Returns an immutable empty map by default.
     */
    protected Map<String, Object> additionalProperties(final T document) {
        return Map.of();
    }
}
