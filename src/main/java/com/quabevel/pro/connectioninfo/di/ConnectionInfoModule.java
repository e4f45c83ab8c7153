/*
 * Guice module that wires the connection-info feature: the JDBI repositories, the four MapStruct
 * mappers, the application, client and import/export services, the driver-cache handlers and the
 * JSON-RPC service. Every service is a singleton. The two application service implementations are
 * shared between their interfaces and the driver-removal handler set.
 */
package com.quabevel.pro.connectioninfo.di;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.TemplateInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.importexport.ConnectionInfoImportExportApplicationService;
import com.quabevel.pro.connectioninfo.core.service.DatabaseConnectionInfoApplicationServiceImpl;
import com.quabevel.pro.connectioninfo.core.service.DatabaseConnectionInfoClientServiceImpl;
import com.quabevel.pro.connectioninfo.core.service.TemplateInfoApplicationServiceImpl;
import com.quabevel.pro.connectioninfo.core.service.importexport.ConnectionInfoImportExportApplicationServiceImpl;
import com.quabevel.pro.connectioninfo.core.service.mapper.DatabaseConnectionInfoMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateConnectionMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateConsumerMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateInfoMapper;
import com.quabevel.pro.connectioninfo.infrastructure.jdbi.JdbiConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.infrastructure.jdbi.JdbiTemplateDatabaseConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.infrastructure.rpc.service.DatabaseConnectionInfoRpcService;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverRemovalFromCacheHandler;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

import org.mapstruct.factory.Mappers;

/**
 * Stored database connections and template connections: services, repositories, mappers, the
 * JSON-RPC service "connection-info", and the pools dropped with a driver.
 */
public class ConnectionInfoModule extends AbstractModule {

    @Override
    protected void configure() {
        // Both repository interfaces, whose SQL lives in their annotations, are registered
        // together through JdbiRepositoryModule under TransactionScope.
        install(new JdbiRepositoryModule(TransactionScope.class, List.of(
                JdbiConnectionInfoRepository.class, JdbiTemplateDatabaseConnectionInfoRepository.class)));

        // Mappers.getMapper loads the class named after the interface with an Impl suffix, so
        // these bindings are the Impl classes in the mapper package. Each is created here rather
        // than by Guice and bound as one shared instance, so the mappers receive no injection.
        bind(DatabaseConnectionInfoMapper.class).toInstance(Mappers.getMapper(DatabaseConnectionInfoMapper.class));
        bind(TemplateConnectionMapper.class).toInstance(Mappers.getMapper(TemplateConnectionMapper.class));
        bind(TemplateConsumerMapper.class).toInstance(Mappers.getMapper(TemplateConsumerMapper.class));
        bind(TemplateInfoMapper.class).toInstance(Mappers.getMapper(TemplateInfoMapper.class));

        // The impls are singletons of their own, so the driver handlers below are the same objects.
        bind(DatabaseConnectionInfoApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(TemplateInfoApplicationServiceImpl.class).in(Scopes.SINGLETON);
        // The interface is linked to the implementation class, so callers of the interface get the
        // singleton bound above.
        bind(DatabaseConnectionInfoApplicationService.class).to(DatabaseConnectionInfoApplicationServiceImpl.class);
        bind(TemplateInfoApplicationService.class).to(TemplateInfoApplicationServiceImpl.class);
        // These two have no separate implementation binding, so the singleton scope sits on the
        // interface binding itself.
        bind(DatabaseConnectionInfoClientService.class).to(DatabaseConnectionInfoClientServiceImpl.class)
                .in(Scopes.SINGLETON);
        bind(ConnectionInfoImportExportApplicationService.class).to(ConnectionInfoImportExportApplicationServiceImpl.class)
                .in(Scopes.SINGLETON);

        // Multibinder adds to a set that other modules may also contribute to; whoever injects
        // Set<DriverRemovalFromCacheHandler> gets both services along with theirs.
        var driverHandlers = Multibinder.newSetBinder(binder(), DriverRemovalFromCacheHandler.class);
        driverHandlers.addBinding().to(DatabaseConnectionInfoApplicationServiceImpl.class);
        driverHandlers.addBinding().to(TemplateInfoApplicationServiceImpl.class);

        // Registers the RPC service under the key connection-info in the map of JSON-RPC services.
        // Guice rejects a second binding of the same key unless duplicates are permitted.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("connection-info").to(DatabaseConnectionInfoRpcService.class).in(Scopes.SINGLETON);
    }
}
