package com.quabevel.pro.search.api;

import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public interface SearchProvider {

    Collection<SearchScope> scopes();

    Class<? extends AbstractIndexDocument> getDocumentType();

    List<SearchableField> getSearchFields();

    /**
     * No boost value by default.
     */
    default Float queryBoostValue() {
        return null;
    }

    /**
     * By default the handler is called once with an empty collection, and batchSize is ignored.
     */
    default void readAll(int batchSize, Consumer<Collection<AbstractIndexDocument>> handler) {
        handler.accept(Collections.emptyList());
    }

    default boolean isFilteredByUser() {
        return false;
    }

    default Optional<Collection<String>> getPermittedEntityIds() {
        return Optional.empty();
    }

    /**
     * The MCP tool paths for the given entity ids of this provider's documents: entity id to tool path. Entity ids
     * absent from the returned map have no tool path.
     */
    default Map<String, String> toolPaths(Collection<String> entityIds) {
        // By default no entity id has a tool path.
        return Collections.emptyMap();
    }

    default SearchResultEntryMapper<AbstractIndexDocument> resultEntryMapper(SearchScope scope) {
        return SearchResultEntryMapper.INSTANCE;
    }

    /**
     * By default the criteria are returned unchanged.
     */
    default List<? extends AbstractSearchParam> fixCriteria(List<? extends AbstractSearchParam> criteria, SearchScope searchScope) {
        return criteria;
    }
}
