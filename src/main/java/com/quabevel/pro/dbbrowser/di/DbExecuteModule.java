/*
 * Groups the Guice wiring for query execution; the outer class only holds modules. Local binds
 * everything for running queries in this process: the JDBI repository for connection filters, a
 * SQL execution preference contribution, mapper implementations, the singleton application
 * services and two JSON-RPC services registered by name.
 */
package com.quabevel.pro.dbbrowser.di;

import com.quabevel.pro.dbbrowser.api.DbConnectionFilterApplicationService;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionService;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionFilterMapper;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionFilterMapperImpl;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapperImpl;
import com.quabevel.pro.dbbrowser.core.mappers.QueryParameterMapper;
import com.quabevel.pro.dbbrowser.core.mappers.QueryParameterMapperImpl;
import com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution;
import com.quabevel.pro.dbbrowser.core.service.DatabaseConnectionClientService;
import com.quabevel.pro.dbbrowser.core.service.DbConnectionFilterApplicationServiceDefault;
import com.quabevel.pro.dbbrowser.core.service.DbTreeApplicationServiceImpl;
import com.quabevel.pro.dbbrowser.core.service.QueryExecutionApplicationServiceImpl;
import com.quabevel.pro.dbbrowser.core.service.QueryExecutionServiceImpl;
import com.quabevel.pro.dbbrowser.infrastructure.jdbi.JdbiDbConnectionFilterRepository;
import com.quabevel.pro.dbbrowser.infrastructure.resource.DbTreeRpcService;
import com.quabevel.pro.dbbrowser.infrastructure.resource.QueryExecutionRpcService;
import com.quabevel.pro.dbbrowser.infrastructure.service.DatabaseConnectionClientServiceImpl;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

/** Query execution of the database browser. */
public class DbExecuteModule {

    /**
     * Never instantiated.
     */
    private DbExecuteModule() {
    }

    /** Runs queries in this process. */
    public static class Local extends AbstractModule {

        @Override
        protected void configure() {
            // Installs the JDBI repository support for the connection filter repository, tied to
            // TransactionScope.
            install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiDbConnectionFilterRepository.class)));
            // Adds to a set of PreferenceContribution that other modules can contribute to as
            // well.
            Multibinder.newSetBinder(binder(), PreferenceContribution.class).addBinding()
                    .to(SqlExecutionPreferenceContribution.class);

            // Mapper bindings have no scope, so Guice builds a new instance for each injection.
            bind(ConnectionFilterMapper.class).to(ConnectionFilterMapperImpl.class);
            bind(ConnectionParametersMapper.class).to(ConnectionParametersMapperImpl.class);
            bind(QueryParameterMapper.class).to(QueryParameterMapperImpl.class);

            // Services are singletons, so every injection point shares one instance.
            bind(DbConnectionFilterApplicationService.class).to(DbConnectionFilterApplicationServiceDefault.class)
                    .in(Scopes.SINGLETON);
            bind(QueryExecutionApplicationService.class).to(QueryExecutionApplicationServiceImpl.class)
                    .in(Scopes.SINGLETON);
            bind(QueryExecutionService.class).to(QueryExecutionServiceImpl.class).in(Scopes.SINGLETON);
            bind(DbTreeApplicationService.class).to(DbTreeApplicationServiceImpl.class).in(Scopes.SINGLETON);
            // The map key is the name the RPC service is registered under. Both calls add to the
            // same String-to-AbstractJsonRpcService map, and Guice reports an error if two
            // bindings use the same key.
            MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                    .addBinding("db-tree").to(DbTreeRpcService.class).in(Scopes.SINGLETON);
            MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                    .addBinding("query-execution").to(QueryExecutionRpcService.class).in(Scopes.SINGLETON);
            // The interface lives in the core service package and the implementation in
            // infrastructure.
            bind(DatabaseConnectionClientService.class).to(DatabaseConnectionClientServiceImpl.class)
                    .in(Scopes.SINGLETON);
        }
    }
}
