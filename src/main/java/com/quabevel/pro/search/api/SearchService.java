/*
 * LuceneSearchService implements it, and each call returns one page as a SearchResult.
 */
package com.quabevel.pro.search.api;

import com.quabevel.pro.search.api.representation.SearchResult;

/** Full-text search over the documents that the registered {@link SearchProvider}s feed. */
public interface SearchService {

    SearchResult search(SearchParams params);
}
