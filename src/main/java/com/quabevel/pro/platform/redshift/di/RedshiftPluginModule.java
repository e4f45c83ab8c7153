/*
 * Guice module that wires the Redshift plug-in. It adds the platform description to the shared
 * PlatformInfo set and binds the plug-in's services under the RedshiftScope qualifier. The
 * provider method then builds the event handler from the qualified connection service.
 */
package com.quabevel.pro.platform.redshift.di;

import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.event.BasePlatformEventHandler;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInfo;
import com.quabevel.pro.platform.redshift.core.connection.view.editor.RedshiftConnectionEditorView;
import com.quabevel.pro.platform.redshift.core.dbtree.RedshiftViewBuilder;
import com.quabevel.pro.platform.redshift.core.sql.RedshiftSqlProcessor;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

@AutoService(PlatformPluginModule.class)
public class RedshiftPluginModule extends AbstractModule implements PlatformPluginModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), PlatformInfo.class)
                .addBinding().to(RedshiftPlatformInfo.class).in(Scopes.SINGLETON);

        // Links the qualified key to the unqualified ConnectionService binding, so code that
        // injects @RedshiftScope ConnectionService gets the injector's unqualified instance.
        bind(ConnectionService.class)
                .annotatedWith(RedshiftScope.class)
                .to(ConnectionService.class)
                .in(Scopes.SINGLETON);
        bind(ConnectionEditorView.class)
                .annotatedWith(RedshiftScope.class)
                .to(RedshiftConnectionEditorView.class)
                .in(Scopes.SINGLETON);
        bind(SqlProcessor.class)
                .annotatedWith(RedshiftScope.class)
                .to(RedshiftSqlProcessor.class)
                .in(Scopes.SINGLETON);

        // RedshiftViewBuilder is bound without a qualifier and shared as a single instance.
        bind(RedshiftViewBuilder.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    @RedshiftScope
    public PlatformEventHandler providePlatformEventHandler(@RedshiftScope ConnectionService connectionService) {
        return new BasePlatformEventHandler(connectionService);
    }
}
