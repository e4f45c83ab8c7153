/*
 * Binds SearchService to LuceneSearchService and collects the three providers into the Map<String,
 * SearchProvider> that is injected into it. The index updaters are created together with the
 * injector rather than on first use.
 */
package com.quabevel.pro.search.di;

import com.quabevel.pro.catalog.search.core.CatalogSearchIndexUpdater;
import com.quabevel.pro.catalog.search.core.CatalogSearchProvider;
import com.quabevel.pro.platform.search.core.PlatformDbObjectSearchIndexUpdater;
import com.quabevel.pro.platform.search.core.PlatformDbObjectSearchProvider;
import com.quabevel.pro.queryhistory.search.core.QueryHistorySearchIndexUpdater;
import com.quabevel.pro.queryhistory.search.core.QueryHistorySearchProvider;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchService;
import com.quabevel.pro.search.infrastructure.lucene.LuceneSearchService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

/** Search in memory over the documents of the providers, keyed by the document type they stand for. */
public class SearchModule extends AbstractModule {
    @Override
    protected void configure() {
        // LuceneSearchService is a singleton, so every injection shares one in-memory index.
        bind(SearchService.class).to(LuceneSearchService.class);
        // Two bindings under one key make injector creation fail, since this binder does not
        // permit duplicates.
        final MapBinder<String, SearchProvider> providers =
                MapBinder.newMapBinder(binder(), String.class, SearchProvider.class);
        // The key is what SearchParams.type is compared with, and what LuceneSearchService stores
        // in each document's provider field.
        providers.addBinding(CatalogSearchProvider.PROVIDER_ID).to(CatalogSearchProvider.class);
        providers.addBinding(QueryHistorySearchProvider.PROVIDER_ID).to(QueryHistorySearchProvider.class);
        providers.addBinding(PlatformDbObjectSearchProvider.PROVIDER_ID).to(PlatformDbObjectSearchProvider.class);
        // Eager, so that they subscribe to the events before the first change.
        bind(CatalogSearchIndexUpdater.class).asEagerSingleton();
        bind(QueryHistorySearchIndexUpdater.class).asEagerSingleton();
        bind(PlatformDbObjectSearchIndexUpdater.class).asEagerSingleton();
    }
}
