/*
 * An immutable value built by Lombok; discoverySearch is the factory that fills in defaults and
 * always sets the DISCOVERY scope. LuceneSearchService starts a page at page times pageSize hits.
 */
package com.quabevel.pro.search.api;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.Value;

/** One search request: the query, an optional document type, and a 0-based page. */
@Value
public class SearchParams {
    public static final int DEFAULT_PAGE = 0;
    public static final int DEFAULT_PAGE_SIZE = 20;

    String query;
    /** The id of the provider whose documents are searched; null searches every provider of the scope. */
    @Nullable
    String type;
    int page;
    int pageSize;
    SearchScope scope;
    List<? extends AbstractSearchParam> criteria;

    /**
     * A null page, pageSize or criteria becomes 0, 20 or an empty list, so callers may leave any
     * of them out; the query and type pass through unchanged.
     */
    public static SearchParams discoverySearch(final String query,
                                               @Nullable final String type,
                                               @Nullable final Integer page,
                                               @Nullable final Integer pageSize,
                                               @Nullable final List<? extends AbstractSearchParam> criteria) {
        return new SearchParams(query, type,
                Objects.requireNonNullElse(page, DEFAULT_PAGE),
                Objects.requireNonNullElse(pageSize, DEFAULT_PAGE_SIZE),
                SearchScope.DISCOVERY,
                criteria == null ? List.of() : criteria);
    }
}
