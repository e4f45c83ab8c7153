/*
 * Builds the user-facing error texts of the search: one for a document field type the search
 * cannot handle, and one for a page beyond the result window.
 */
package com.quabevel.pro.search.infrastructure.elasticsearch;

import com.quabevel.pro.search.api.index.DocumentFieldType;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Messages {

    public static String getUnsupportedFieldTypeMessage(DocumentFieldType type, String fieldName) {
        return "Document field \"%s\" type \"%s\" is not yet supported in the search.".formatted(fieldName, type);
    }

    /**
     * The limit appears twice, so 10000 gives "first 10000 results" and "at most 10000".
     */
    public static String pageBeyondResultWindow(int maxResults) {
        return "Search pages through the first %d results only: (page + 1) * page_size must be at most %d. Narrow the query instead."
                .formatted(maxResults, maxResults);
    }
}
