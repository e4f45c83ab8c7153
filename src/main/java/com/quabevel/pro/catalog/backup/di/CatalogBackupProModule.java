/*
 * Guice module built with a ScheduledExecutorService, which the constructor keeps in a final
 * field; it defines no methods beyond that constructor.
 */
package com.quabevel.pro.catalog.backup.di;

import com.google.inject.AbstractModule;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Catalog backups of the Pro edition. No backup code is in this program, so the executor it is given stays unused
 * and it binds nothing.
 */
public class CatalogBackupProModule extends AbstractModule {
    private final ScheduledExecutorService executor;

    public CatalogBackupProModule(final ScheduledExecutorService executor) {
        this.executor = executor;
    }
}
