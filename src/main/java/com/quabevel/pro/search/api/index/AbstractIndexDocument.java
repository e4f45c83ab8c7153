/*
 * Holds the fields every indexed document shares, and fields() lists the ones to index with their
 * index types. LuceneSearchService indexes each non-null value of fields() and keeps the document
 * object itself, whose getters later fill the search hit. icon reaches the hit only that way and
 * is never indexed.
 */
package com.quabevel.pro.search.api.index;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A document in the search index. The common fields are what a search hit shows; subclasses add
 * their own fields through {@link #fields()}.
 */
@Getter
public abstract class AbstractIndexDocument {
    public static final String ENTITY_ID = "entityId";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String DESCRIPTION = "description";
    public static final String TIMESTAMP = "timestamp";
    /** The owner's user id, a keyword field of the documents of providers that are filtered by user. */
    public static final String USER_ID = "userId";

    /**
     * Hits are mapped back to the kept document by this id; when an id repeats within a provider,
     * every such hit maps to the last document read.
     */
    private final String entityId;
    @Nullable
    private final String title;
    @Nullable
    private final String content;
    @Nullable
    private final String description;
    @Nullable
    private final Instant timestamp;
    @Nullable
    private final String icon;

    protected AbstractIndexDocument(final String entityId,
                                    @Nullable final String title,
                                    @Nullable final String content,
                                    @Nullable final String description,
                                    @Nullable final Instant timestamp,
                                    @Nullable final String icon) {
        this.entityId = entityId;
        this.title = title;
        this.content = content;
        this.description = description;
        this.timestamp = timestamp;
        this.icon = icon;
    }

    /** The indexed fields by name, in a stable order. */
    public Map<String, Field> fields() {
        // LuceneSearchService takes one document's fields() as the field types of every document
        // of its provider, so overrides should return the same names and types each time; null
        // values stay out of the index.
        final Map<String, Field> fields = new LinkedHashMap<>();
        fields.put(ENTITY_ID, new Field(DocumentFieldType.KEYWORD, entityId));
        fields.put(TITLE, new Field(DocumentFieldType.TEXT, title));
        fields.put(CONTENT, new Field(DocumentFieldType.TEXT, content));
        fields.put(DESCRIPTION, new Field(DocumentFieldType.TEXT, description));
        fields.put(TIMESTAMP, new Field(DocumentFieldType.DATE, timestamp));
        return fields;
    }

    public record Field(DocumentFieldType type, @Nullable Object value) {
    }
}
