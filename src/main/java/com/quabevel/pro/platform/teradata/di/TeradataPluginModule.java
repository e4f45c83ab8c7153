/*
 * Listed as a PlatformPluginModule service through AutoService, so service loading finds it.
 * configure adds TeradataPlatformInfo, as a singleton, to the Guice set of PlatformInfo bindings.
 */
package com.quabevel.pro.platform.teradata.di;

import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.teradata.core.TeradataPlatformInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

@AutoService(PlatformPluginModule.class)
public class TeradataPluginModule extends AbstractModule implements PlatformPluginModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), PlatformInfo.class)
                .addBinding().to(TeradataPlatformInfo.class).in(Scopes.SINGLETON);
    }
}
