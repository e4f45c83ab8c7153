/*
 * Jackson names the properties in snake case, such as entries_total; LuceneSearchService fills
 * entriesTotal with a count of all matches and status with STATUS_OK.
 */
package com.quabevel.pro.search.api.representation;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Value;

/** One page of search hits, best first, with the number of hits over all pages. */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SearchResult {
    public static final String STATUS_OK = "OK";

    List<SearchResultEntry> entries;
    long entriesTotal;
    int page;
    int pageSize;
    String status;
}
