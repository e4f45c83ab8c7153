/*
 * Collects the driver descriptions of every plug-in on the class path into one Guice set and
 * builds the driver registry from that set as a singleton.
 */
package com.quabevel.pro.platform.di;

import com.quabevel.pro.platform.api.di.DriverInfoModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.util.ServiceLoader;
import java.util.Set;

/**
 * Installs the driver modules of the platform plug-ins on the class path and provides the driver registry.
 * Equal to every other instance, so that it is installed once however many modules install it.
 */
public class PlatformDriversModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declaring the set with no elements keeps Set<DriverInfo> injectable, as an empty set,
        // when no plug-in adds a driver.
        Multibinder.newSetBinder(binder(), DriverInfo.class);
        // Each DriverInfoModule that ServiceLoader finds with this class's loader is installed, so
        // its bindings add to the set declared above.
        ServiceLoader.load(DriverInfoModule.class, getClass().getClassLoader()).forEach(this::install);
    }

    @Provides
    @Singleton
    PlatformDriverRegistry providePlatformDriverRegistry(Set<DriverInfo> drivers) {
        return new PlatformDriverRegistry(drivers);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlatformDriversModule;
    }

    @Override
    public int hashCode() {
        return PlatformDriversModule.class.hashCode();
    }
}
