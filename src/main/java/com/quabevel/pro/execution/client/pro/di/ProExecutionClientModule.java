/*
 * Supplies the Pro edition's bindings for the script execution client.
 */
package com.quabevel.pro.execution.client.pro.di;

import com.quabevel.pro.execution.client.api.UserSessionSyncService;
import com.quabevel.pro.execution.client.pro.LocalUserSessionSyncService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/** The script execution client of the Pro edition. */
public class ProExecutionClientModule extends AbstractModule {

    @Override
    protected void configure() {
        // Singleton scope means every injection point shares one LocalUserSessionSyncService.
        bind(UserSessionSyncService.class).to(LocalUserSessionSyncService.class).in(Scopes.SINGLETON);
    }
}
