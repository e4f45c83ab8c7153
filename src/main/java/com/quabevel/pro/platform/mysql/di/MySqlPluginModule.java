/*
 * Plugs the MySQL platform into Guice. It adds MySqlPlatformInfo to the shared PlatformInfo set,
 * binds MySQL services under the MySqlScope annotation, and makes the MySQL command, tree-text and
 * view-builder classes singletons. AutoService lists the module as a PlatformPluginModule so a
 * service loader can discover it. The provider method then builds the event handler from the
 * MySqlScope connection service.
 */
package com.quabevel.pro.platform.mysql.di;

import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.event.BasePlatformEventHandler;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInfo;
import com.quabevel.pro.platform.mysql.core.command.handler.MySqlCommandHandler;
import com.quabevel.pro.platform.mysql.core.connection.view.editor.MySqlConnectionEditorView;
import com.quabevel.pro.platform.mysql.core.dbtree.MySqlViewBuilder;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlProcessor;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

@AutoService(PlatformPluginModule.class)
public class MySqlPluginModule extends AbstractModule implements PlatformPluginModule {

	@Override
	protected void configure() {
		Multibinder<PlatformInfo> platformInfoMultibinder =
			Multibinder.newSetBinder(binder(), PlatformInfo.class);
		platformInfoMultibinder.addBinding().to(MySqlPlatformInfo.class).in(Scopes.SINGLETON);

		// Links the MySqlScope key to the plain ConnectionService key, so that key must itself be
		// bound or constructible. The SINGLETON scope makes every MySqlScope injection share one
		// instance.
		bind(ConnectionService.class)
			.annotatedWith(MySqlScope.class)
			.to(ConnectionService.class)
			.in(Scopes.SINGLETON);
		bind(ConnectionEditorView.class)
			.annotatedWith(MySqlScope.class)
			.to(MySqlConnectionEditorView.class)
			.in(Scopes.SINGLETON);
		bind(SqlProcessor.class)
			.annotatedWith(MySqlScope.class)
			.to(MySqlSqlProcessor.class)
			.in(Scopes.SINGLETON);

		bind(MySqlCommandHandler.class).in(Scopes.SINGLETON);
		bind(MySqlExtraTextGenerator.class).in(Scopes.SINGLETON);
		bind(MySqlViewBuilder.class).in(Scopes.SINGLETON);
	}

	/**
	 * Gives the MySqlScope event handler one shared instance, built around the MySqlScope
	 * connection service bound above.
	 */
	@Provides
	@Singleton
	@MySqlScope
	public PlatformEventHandler providePlatformEventHandler(@MySqlScope ConnectionService connectionService) {
		return new BasePlatformEventHandler(connectionService);
	}
}
