/*
 * Adds this platform's driver info to the shared DriverInfo set, and the AutoService annotation
 * registers the module for service-loader discovery.
 */
package com.quabevel.pro.platform.foundry.di;

import com.quabevel.pro.platform.api.di.DriverInfoModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.foundry.core.driver.FoundryDriverInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

@AutoService(DriverInfoModule.class)
public class FoundryDriverInfoModule extends AbstractModule implements DriverInfoModule {
    @Override
    protected void configure() {
        var driverBinder = Multibinder.newSetBinder(binder(), DriverInfo.class);
        // A set binder lets several plugin modules add their own DriverInfo to one injected set;
        // this entry is a singleton.
        driverBinder.addBinding().to(FoundryDriverInfo.class).in(Scopes.SINGLETON);
    }
}
