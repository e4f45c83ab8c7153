/*
 * Receives each broadcast DbObjectIndexEvent and passes it to the provider's in-memory store. On a
 * REFRESH event it also invalidates the index entries under the provider's id.
 */
package com.quabevel.pro.platform.search.core;

import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.platform.api.notify.DbObjectIndexEvent;
import com.quabevel.pro.search.infrastructure.lucene.LuceneSearchService;

import jakarta.inject.Inject;

/** Hands what connections' readers found to the provider, and has it read again at each index refresh. */
public class PlatformDbObjectSearchIndexUpdater {

    private final LuceneSearchService index;
    private final PlatformDbObjectSearchProvider provider;

    @Inject
    public PlatformDbObjectSearchIndexUpdater(final LuceneSearchService index,
                                              final PlatformDbObjectSearchProvider provider) {
        this.index = index;
        this.provider = provider;
    }

    @Subscriber(type = SubscriptionType.BROADCAST, name = "PlatformDbObjectSearchIndexUpdater#DbObjectIndex")
    void onDbObjectIndex(final DbObjectIndexEvent event) {
        // Applying first means the store already reflects the event by the time a REFRESH
        // invalidates the index.
        provider.apply(event);
        if (event.kind() == DbObjectIndexEvent.Kind.REFRESH) {
            index.invalidate(PlatformDbObjectSearchProvider.PROVIDER_ID);
        }
    }
}
