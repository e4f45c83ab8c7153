/*
 * Guice module that wires this platform into the application. It adds the platform info to the
 * shared PlatformInfo set and binds connection service, editor view and SQL processor under the
 * FoundryScope annotation. The PlatformEventHandler provider depends on the scoped
 * ConnectionService binding. AutoService registers the module for service-loader discovery.
 */
package com.quabevel.pro.platform.foundry.di;

import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.event.BasePlatformEventHandler;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInfo;
import com.quabevel.pro.platform.foundry.core.command.handler.FoundryCommandHandler;
import com.quabevel.pro.platform.foundry.core.connection.view.editor.FoundryConnectionEditorView;
import com.quabevel.pro.platform.foundry.core.dbtree.FoundryViewBuilder;
import com.quabevel.pro.platform.foundry.core.dbtree.treeview.FoundryExtraTextGenerator;
import com.quabevel.pro.platform.foundry.core.sql.FoundrySqlProcessor;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

@AutoService(PlatformPluginModule.class)
public class FoundryPluginModule extends AbstractModule implements PlatformPluginModule {
    @Override
    protected void configure() {
        var platformInfoMultibinder = Multibinder.newSetBinder(binder(), PlatformInfo.class);
        platformInfoMultibinder.addBinding().to(FoundryPlatformInfo.class).in(Scopes.SINGLETON);

        // Links the annotated key to the plain ConnectionService binding, so code asking for the
        // scoped service gets that same instance.
        bind(ConnectionService.class).annotatedWith(FoundryScope.class)
            .to(ConnectionService.class)
            .in(Scopes.SINGLETON);

        bind(ConnectionEditorView.class).annotatedWith(FoundryScope.class)
            .to(FoundryConnectionEditorView.class)
            .in(Scopes.SINGLETON);

        // Scoped so the platform's SQL processor does not clash with other SqlProcessor bindings.
        bind(SqlProcessor.class).annotatedWith(FoundryScope.class).to(FoundrySqlProcessor.class).in(Scopes.SINGLETON);

        // These three classes are bound as unannotated singletons, so one instance of each is
        // shared.
        bind(FoundryCommandHandler.class).in(Scopes.SINGLETON);

        bind(FoundryExtraTextGenerator.class).in(Scopes.SINGLETON);

        bind(FoundryViewBuilder.class).in(Scopes.SINGLETON);
    }

    /**
     * Built once per injector; it wraps the scoped ConnectionService in the base event handler.
     */
    @Provides
    @Singleton
    @FoundryScope
    public PlatformEventHandler providePlatformEventHandler(
        @FoundryScope ConnectionService connectionService
    ) {
        return new BasePlatformEventHandler(connectionService);
    }
}
