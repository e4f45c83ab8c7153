/*
 * Registers Db2PlatformInfo as one singleton entry in the set of PlatformInfo bindings.
 * AutoService lists the module as a PlatformPluginModule service, so ServiceLoader can find it
 * without the module being named elsewhere.
 */
package com.quabevel.pro.db2.di;

import com.quabevel.pro.db2.Db2PlatformInfo;
import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

@AutoService(PlatformPluginModule.class)
public class Db2PluginModule extends AbstractModule implements PlatformPluginModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), PlatformInfo.class)
                .addBinding().to(Db2PlatformInfo.class).in(Scopes.SINGLETON);
    }
}
