/*
 * Binds the broadcast strategy to one shared local instance, so live edit messages reach only the
 * sessions held by this server.
 */
package com.quabevel.team.catalog.realtimeeditor.di.pro;

import com.quabevel.team.catalog.realtimeeditor.core.service.BroadcastStrategy;
import com.quabevel.team.catalog.realtimeeditor.core.service.LocalBroadcastStrategy;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/** Live edit on one server: messages go straight to the other sessions. */
public class ProCatalogRealTimeEditorModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(BroadcastStrategy.class).to(LocalBroadcastStrategy.class).in(Scopes.SINGLETON);
    }
}
