/*
 * Listens for seven catalog events and handles each the same way: it invalidates the whole catalog
 * provider's entries rather than updating single documents. No handler reads its event's contents.
 * An added asset, an edit, a deletion, a move, a folder change, a scheduled event change and a
 * project publication therefore all lead to the same invalidation of
 * CatalogSearchProvider.PROVIDER_ID. Every subscription is broadcast and carries its own distinct
 * name.
 */
package com.quabevel.pro.catalog.search.core;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityMovedEvent;
import com.quabevel.pro.catalog.api.event.CatalogFolderUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectPublishedEvent;
import com.quabevel.pro.catalog.api.event.CatalogScheduledEventUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityAddedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityUpdatedEvent;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.search.infrastructure.lucene.LuceneSearchService;

import jakarta.inject.Inject;

/** Has the catalog's documents read again whenever an asset, its content or its path may have changed. */
public class CatalogSearchIndexUpdater {

    /**
     * The Lucene search service whose catalog entries are invalidated.
     */
    private final LuceneSearchService index;

    @Inject
    public CatalogSearchIndexUpdater(final LuceneSearchService index) {
        this.index = index;
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#SqlEntityAdded")
    void onSqlEntityAdded(final CatalogSqlEntityAddedEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#SqlEntityUpdated")
    void onSqlEntityUpdated(final CatalogSqlEntityUpdatedEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }

    /**
     * Scheduled events are indexed too, through eventToDocument, so their changes invalidate as
     * well.
     */
    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#ScheduledEventUpdated")
    void onScheduledEventUpdated(final CatalogScheduledEventUpdatedEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#EntityDeleted")
    void onEntityDeleted(final CatalogEntityDeletedEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }

    /**
     * A move changes the asset's catalog path, which is what the document's description holds.
     */
    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#EntityMoved")
    void onEntityMoved(final CatalogEntityMovedEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }

    /**
     * A folder change can alter the path of every asset below it. That is one case where a
     * per-document update would not be enough.
     */
    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#FolderUpdated")
    void onFolderUpdated(final CatalogFolderUpdateEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "CatalogSearchIndexUpdater#ProjectPublished")
    void onProjectPublished(final CatalogProjectPublishedEvent event) {
        index.invalidate(CatalogSearchProvider.PROVIDER_ID);
    }
}
