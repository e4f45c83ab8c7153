package com.quabevel.pro.catalog.di;

import com.google.inject.AbstractModule;

/** The catalog's bindings; proCache() is the Pro edition's variant. */
public class CatalogModule extends AbstractModule {

    public static CatalogModule proCache() {
        return new CatalogModule();
    }

    /** The project hub of the Pro edition. */
    public static class ProCatalogProjectHubModule extends AbstractModule {
    }
}
