/*
 * Binds the licence-limit types for Guice, each as a singleton. The handler is
 * TeamLicenseLimitHandlerService, usage counting and limit-state observation are no-op
 * implementations, and DefaultLicenseLimitManager manages the limits.
 */
package com.quabevel.pro.license.team.di;

import com.quabevel.pro.license.api.DefaultLicenseLimitManager;
import com.quabevel.pro.license.api.LicenseLimit;
import com.quabevel.pro.license.api.LicenseLimitHandlerService;
import com.quabevel.pro.license.api.LicenseLimitManager;
import com.quabevel.pro.license.api.LimitStateObserver;
import com.quabevel.pro.license.api.LimitUsageService;
import com.quabevel.pro.license.api.ResourceUsageProvider;
import com.quabevel.pro.license.pro.NoopLimitStateObserver;
import com.quabevel.pro.license.pro.NoopLimitUsageService;
import com.quabevel.pro.license.team.TeamLicenseLimitHandlerService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

/**
 * The Team edition's limits: granted by its licence, counted and observed as in Pro.
 */
public class TeamLicenseLimitModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LimitUsageService.class).to(NoopLimitUsageService.class).in(Scopes.SINGLETON);
        // One instance matters here, since the handler holds the cached limit map that every
        // caller should share.
        bind(LicenseLimitHandlerService.class).to(TeamLicenseLimitHandlerService.class).in(Scopes.SINGLETON);
        bind(LimitStateObserver.class).to(NoopLimitStateObserver.class).in(Scopes.SINGLETON);
        // Declared with no elements, so Set<LicenseLimit> and Set<ResourceUsageProvider> can be
        // injected even when no module adds to them.
        Multibinder.newSetBinder(binder(), LicenseLimit.class);
        Multibinder.newSetBinder(binder(), ResourceUsageProvider.class);
        bind(LicenseLimitManager.class).to(DefaultLicenseLimitManager.class).in(Scopes.SINGLETON);
    }
}
