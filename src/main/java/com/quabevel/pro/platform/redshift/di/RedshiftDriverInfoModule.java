/*
 * Guice module that adds the Redshift driver description to the shared set of DriverInfo bindings
 * as a singleton.
 */
package com.quabevel.pro.platform.redshift.di;

import com.quabevel.pro.platform.api.di.DriverInfoModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.redshift.core.driver.RedshiftDriverInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

/**
 * AutoService writes the ServiceLoader registration for DriverInfoModule, so the module is
 * discovered without being named anywhere.
 */
@AutoService(DriverInfoModule.class)
public class RedshiftDriverInfoModule extends AbstractModule implements DriverInfoModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), DriverInfo.class)
                .addBinding().to(RedshiftDriverInfo.class).in(Scopes.SINGLETON);
    }
}
