/*
 * Guice module that binds the limit usage service, license limit handler and limit state observer
 * to their no-op classes, and the limit manager to DefaultLicenseLimitManager, each as one shared
 * singleton instance.
 */
package com.quabevel.pro.license.pro.di;

import com.quabevel.pro.license.api.DefaultLicenseLimitManager;
import com.quabevel.pro.license.api.LicenseLimit;
import com.quabevel.pro.license.api.LicenseLimitHandlerService;
import com.quabevel.pro.license.api.LicenseLimitManager;
import com.quabevel.pro.license.api.LimitStateObserver;
import com.quabevel.pro.license.api.LimitUsageService;
import com.quabevel.pro.license.api.ResourceUsageProvider;
import com.quabevel.pro.license.pro.NoopLicenseLimitHandlerService;
import com.quabevel.pro.license.pro.NoopLimitStateObserver;
import com.quabevel.pro.license.pro.NoopLimitUsageService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

/**
 * Wires license limit usage interfaces to their default or no-op implementations.
 */
public class ProLicenseLimitModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(LimitUsageService.class).to(NoopLimitUsageService.class).in(Scopes.SINGLETON);
    bind(LicenseLimitHandlerService.class).to(NoopLicenseLimitHandlerService.class).in(Scopes.SINGLETON);
    bind(LimitStateObserver.class).to(NoopLimitStateObserver.class).in(Scopes.SINGLETON);
    // A set binder declared with nothing added still lets Guice inject an empty Set of
    // LicenseLimit, and likewise of ResourceUsageProvider, instead of failing on a missing
    // binding; other modules can add elements.
    Multibinder.newSetBinder(binder(), LicenseLimit.class);
    Multibinder.newSetBinder(binder(), ResourceUsageProvider.class);
    bind(LicenseLimitManager.class).to(DefaultLicenseLimitManager.class).in(Scopes.SINGLETON);
  }
}
