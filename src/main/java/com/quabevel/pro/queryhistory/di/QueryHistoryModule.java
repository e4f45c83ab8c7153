/*
 * Guice wiring of the query history. It binds the service as a singleton and the two mappers to
 * instances obtained through MapStruct. It installs the JDBI repository and registers
 * QueryHistoryRpcService under the key query-history in the shared map of JSON-RPC services.
 */
package com.quabevel.pro.queryhistory.di;

import com.quabevel.amppersonal.rest.rpc.QueryHistoryRpcService;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.queryhistory.api.QueryHistoryService;
import com.quabevel.pro.queryhistory.core.service.QueryHistoryServiceImpl;
import com.quabevel.pro.queryhistory.core.service.mappers.QueryDatabaseMapper;
import com.quabevel.pro.queryhistory.core.service.mappers.QueryHistoryMapper;
import com.quabevel.pro.queryhistory.infrastructure.persistence.JdbiHistoryRepository;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;

import java.util.List;

import org.mapstruct.factory.Mappers;

public class QueryHistoryModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(QueryHistoryService.class).to(QueryHistoryServiceImpl.class).in(Scopes.SINGLETON);
        // Mappers.getMapper returns an instance that is bound as is, so Guice never constructs the
        // mapper itself.
        bind(QueryHistoryMapper.class).toInstance(Mappers.getMapper(QueryHistoryMapper.class));
        bind(QueryDatabaseMapper.class).toInstance(Mappers.getMapper(QueryDatabaseMapper.class));
        install(new JdbiRepositoryModule(List.of(JdbiHistoryRepository.class)));

        // MapBinder lets other modules add entries to the same String-to-service map; a second
        // binding for query-history would be rejected as a duplicate key.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("query-history").to(QueryHistoryRpcService.class);
    }
}
