/*
 * Binds the catalog's application services, repositories, activity logger, project dependency
 * index, caching permission service and RPC endpoint in one Guice module. Only injection points
 * marked Cached get CachedCatalogPermissionService, since this module binds no unqualified
 * CatalogPermissionService. The nested ProCatalogProjectHubModule adds the project hub and must be
 * installed on its own, because configure does not install it.
 */
package com.quabevel.pro.catalog.di;

import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogAuditApplicationService;
import com.quabevel.pro.catalog.api.CatalogClientService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogProjectDependencyApplicationService;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.core.service.CatalogApplicationServiceImpl;
import com.quabevel.pro.catalog.core.service.CatalogAuditApplicationServiceImpl;
import com.quabevel.pro.catalog.core.service.CatalogClientServiceImpl;
import com.quabevel.pro.catalog.core.service.CatalogFolderApplicationServiceImpl;
import com.quabevel.pro.catalog.core.service.CatalogFqnApplicationServiceImpl;
import com.quabevel.pro.catalog.core.service.CatalogProjectHubApplicationServiceImpl;
import com.quabevel.pro.catalog.core.service.activity.CatalogActivityLogger;
import com.quabevel.pro.catalog.core.service.activity.CatalogActivityLoggerImpl;
import com.quabevel.pro.catalog.core.service.dependency.CatalogProjectDependencyApplicationServiceImpl;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.permission.cache.CachedCatalogPermissionService;
import com.quabevel.pro.catalog.infrastructure.events.ProjectDependencyIndexUpdater;
import com.quabevel.pro.catalog.infrastructure.persistence.JdbiCatalogAuditRepository;
import com.quabevel.pro.catalog.infrastructure.persistence.JdbiCatalogEntityModelRepository;
import com.quabevel.pro.catalog.infrastructure.persistence.JdbiCatalogHistoryRepository;
import com.quabevel.pro.catalog.infrastructure.persistence.JdbiCatalogQueryService;
import com.quabevel.pro.catalog.infrastructure.persistence.JdbiPublishedProjectRepository;
import com.quabevel.pro.catalog.infrastructure.rpc.CatalogRpcService;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;

import java.util.List;

/** The catalog's bindings; proCache() is the Pro edition's variant. */
public class CatalogModule extends AbstractModule {

    /**
     * Builds the module through its plain constructor; all bindings come from configure.
     */
    public static CatalogModule proCache() {
        return new CatalogModule();
    }

    @Override
    protected void configure() {
        // The repositories join the running transaction.
        install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiCatalogEntityModelRepository.class,
                JdbiCatalogQueryService.class, JdbiCatalogHistoryRepository.class, JdbiCatalogAuditRepository.class)));

        // Each service interface here resolves to one shared implementation instance for the
        // injector's life.
        bind(CatalogApplicationService.class).to(CatalogApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(CatalogClientService.class).to(CatalogClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(CatalogFqnApplicationService.class).to(CatalogFqnApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(CatalogAuditApplicationService.class).to(CatalogAuditApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(CatalogFolderApplicationService.class).to(CatalogFolderApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(CatalogActivityLogger.class).to(CatalogActivityLoggerImpl.class).in(Scopes.SINGLETON);

        // The index the updater invalidates is the one the service answers from.
        bind(CatalogProjectDependencyApplicationServiceImpl.class).in(Scopes.SINGLETON);
        // The implementation class is itself bound as a singleton, so this link gives the same
        // instance whether code injects the interface or the class.
        bind(CatalogProjectDependencyApplicationService.class).to(CatalogProjectDependencyApplicationServiceImpl.class);
        // Eager, so Guice builds the updater when the injector starts, even if nothing ever
        // injects it.
        bind(ProjectDependencyIndexUpdater.class).asEagerSingleton();

        // Pro caches each user's access levels in front of the permission rules.
        bind(CatalogPermissionService.class).annotatedWith(Cached.class).to(CachedCatalogPermissionService.class)
                .in(Scopes.SINGLETON);
        // Adds the catalog RPC service under the key "catalog" to a map that other modules can
        // also add to; Guice rejects a second binding for the same key unless duplicates are
        // permitted.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("catalog").to(CatalogRpcService.class).in(Scopes.SINGLETON);
    }

    /** The project hub of the Pro edition. */
    public static class ProCatalogProjectHubModule extends AbstractModule {
        @Override
        protected void configure() {
            // Joins the published-project repository to the running transaction, like the main
            // module's repositories, and binds the project hub service as a singleton.
            install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiPublishedProjectRepository.class)));
            bind(CatalogProjectHubApplicationService.class).to(CatalogProjectHubApplicationServiceImpl.class)
                    .in(Scopes.SINGLETON);
        }
    }
}
