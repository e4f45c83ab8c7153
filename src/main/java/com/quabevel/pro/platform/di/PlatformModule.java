/*
 * Assembles the platform plug-ins. Every PlatformPluginModule found on the class path is
 * installed, and their PlatformInfo bindings gather into one set. The registry built from that set
 * is a singleton, alongside shared connection, parser and preference bindings.
 */
package com.quabevel.pro.platform.di;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.sql.SimpleSqlParserProvider;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.ConnectionServiceImpl;
import com.quabevel.pro.platform.commonapi.preference.PlatformPluginPreferenceContribution;
import com.quabevel.pro.preference.api.PreferenceContribution;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.util.ServiceLoader;
import java.util.Set;

/**
 * The platform plug-in framework: installs every platform plug-in module on the class path (and their driver
 * modules) and binds what the plug-ins share.
 */
public class PlatformModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declared first so the registry still gets an empty set when no plug-in is found.
        Multibinder.newSetBinder(binder(), PlatformInfo.class);
        ServiceLoader.load(PlatformPluginModule.class, getClass().getClassLoader()).forEach(this::install);
        // Plug-in modules may install the driver module too; its equals makes every copy count as
        // one.
        install(new PlatformDriversModule());

        bind(ConnectionService.class).to(ConnectionServiceImpl.class).in(Scopes.SINGLETON);
        bind(SqlParserProvider.class).to(SimpleSqlParserProvider.class).in(Scopes.SINGLETON);
        // This adds to a set binding, so other modules can put their own contributions into the
        // same set.
        Multibinder.newSetBinder(binder(), PreferenceContribution.class).addBinding()
                .to(PlatformPluginPreferenceContribution.class);
    }

    @Provides
    @Singleton
    PlatformRegistry providePlatformRegistry(Set<PlatformInfo> platforms) {
        return new PlatformRegistry(platforms);
    }
}
