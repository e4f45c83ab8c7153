/*
 * Two broadcast subscribers react to history events by invalidating the whole query_history
 * provider in the Lucene index rather than updating single documents. The content of the events,
 * such as the added event's start timestamp, is never read.
 */
package com.quabevel.pro.queryhistory.search.core;

import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.queryhistory.api.event.QueryHistoryCleanEvent;
import com.quabevel.pro.queryhistory.api.event.QueryHistoryItemAddedEvent;
import com.quabevel.pro.search.infrastructure.lucene.LuceneSearchService;

import jakarta.inject.Inject;

/** Has the query history read again whenever statements are recorded or the history is emptied. */
public class QueryHistorySearchIndexUpdater {

    private final LuceneSearchService index;

    @Inject
    public QueryHistorySearchIndexUpdater(final LuceneSearchService index) {
        this.index = index;
    }

    /**
     * Broadcast subscription, with a name distinct from the clean handler's.
     */
    @Subscriber(type = SubscriptionType.BROADCAST, name = "QueryHistorySearchIndexUpdater#ItemAdded")
    void onItemAdded(final QueryHistoryItemAddedEvent event) {
        index.invalidate(QueryHistorySearchProvider.PROVIDER_ID);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "QueryHistorySearchIndexUpdater#Clean")
    void onClean(final QueryHistoryCleanEvent event) {
        // Emptying the history invalidates the same provider id as an addition does.
        index.invalidate(QueryHistorySearchProvider.PROVIDER_ID);
    }
}
