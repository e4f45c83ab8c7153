/*
 * Guice module that wires the driver subsystem into the injector. It exposes single shared
 * instances of the application, client and mapper services. A map keyed by file-info class selects
 * the fetcher for each kind of driver file behind the `DriverFileFetcher` manager. It adds to
 * shared sets and maps owned by other modules (file garbage collectors, cache-removal handlers,
 * JSON-RPC services) and supplies a named executor. It then installs the platform drivers module
 * and a nested module for the JDBI repository.
 */
package com.quabevel.pro.driver.di;

import com.quabevel.amppersonal.rest.rpc.DriverService;
import com.quabevel.pro.driver.api.DriverApplicationService;
import com.quabevel.pro.driver.api.DriverClientService;
import com.quabevel.pro.driver.core.service.DriverApplicationServiceImpl;
import com.quabevel.pro.driver.core.service.DriverCache;
import com.quabevel.pro.driver.core.service.DriverClientServiceImpl;
import com.quabevel.pro.driver.core.service.DriverFileGarbageCollector;
import com.quabevel.pro.driver.core.service.DriverMapper;
import com.quabevel.pro.driver.core.service.DriverServiceAwareDriverManager;
import com.quabevel.pro.driver.core.service.provided.DriverFileFetcher;
import com.quabevel.pro.driver.core.service.provided.DriverFileFetcherManager;
import com.quabevel.pro.driver.core.service.provided.ProvidedDriverManager;
import com.quabevel.pro.driver.core.service.provided.ProvidedDriverManagerImpl;
import com.quabevel.pro.driver.infrastructure.DriverFileCleaner;
import com.quabevel.pro.driver.infrastructure.IntegratedDriverFileFetcher;
import com.quabevel.pro.driver.infrastructure.UrlDriverFileFetcher;
import com.quabevel.pro.driver.infrastructure.maven.MavenDriverFileFetcher;
import com.quabevel.pro.driver.infrastructure.persistence.JdbiDriverRepository;
import com.quabevel.pro.fs.api.gc.FileGarbageCollector;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverRemovalFromCacheHandler;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverIntegratedFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverMavenFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverUrlFileInfo;
import com.quabevel.pro.platform.di.PlatformDriversModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mapstruct.factory.Mappers;

@SuppressWarnings("unchecked, rawtypes")
public class DriverServiceModule extends AbstractModule {
    @Override
    protected void configure() {
        // `asEagerSingleton` builds the cleaner when the injector is created rather than on first
        // injection, so it exists even if nothing injects it.
        bind(DriverFileCleaner.class).asEagerSingleton();
        bind(DriverApplicationService.class).to(DriverApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(DriverClientService.class).to(DriverClientServiceImpl.class).in(Scopes.SINGLETON);
        // The MapStruct-generated mapper implementation is looked up once here and shared as a
        // single instance for every injection point.
        bind(DriverMapper.class).toInstance(Mappers.getMapper(DriverMapper.class));

        // Callers asking for `DriverFileFetcher` get the manager; the concrete fetchers below are
        // reachable only through the map, not as direct `DriverFileFetcher` bindings.
        bind(DriverFileFetcher.class).to(DriverFileFetcherManager.class).in(Scopes.SINGLETON);

        // This makes a `Map<Class<? extends PlatformDriverFileInfo>, DriverFileFetcher>`
        // injectable; the diamond in the second anonymous `TypeLiteral` infers
        // `DriverFileFetcher`. Guice rejects a key bound twice unless duplicates are permitted, so
        // each file-info class may map to one fetcher only.
        final MapBinder<Class<? extends PlatformDriverFileInfo>, DriverFileFetcher> driverFileFetcherBinder = MapBinder.newMapBinder(binder(),
                new TypeLiteral<Class<? extends PlatformDriverFileInfo>>() {
                }, new TypeLiteral<>() {
                });
        driverFileFetcherBinder.addBinding(PlatformDriverIntegratedFileInfo.class).to(IntegratedDriverFileFetcher.class).in(Scopes.SINGLETON);
        driverFileFetcherBinder.addBinding(PlatformDriverMavenFileInfo.class).to(MavenDriverFileFetcher.class).in(Scopes.SINGLETON);
        driverFileFetcherBinder.addBinding(PlatformDriverUrlFileInfo.class).to(UrlDriverFileFetcher.class).in(Scopes.SINGLETON);

        bind(ProvidedDriverManager.class).to(ProvidedDriverManagerImpl.class).in(Scopes.SINGLETON);
        // No scope is given here, so Guice builds a new instance per injection unless the class
        // itself declares a scope.
        bind(PlatformDriverManager.class).to(DriverServiceAwareDriverManager.class);

        // Adds to a set of collectors that other modules can also contribute to.
        Multibinder.newSetBinder(binder(), FileGarbageCollector.class).addBinding().to(DriverFileGarbageCollector.class);
        // The services that build on drivers add themselves to this set.
        Multibinder.newSetBinder(binder(), DriverRemovalFromCacheHandler.class);

        bind(DriverCache.class).in(Scopes.SINGLETON);
        // The pool is created once, when `configure` runs, and is handed over as a fixed instance.
        // It grows threads as needed, named jdbc-manager-0, jdbc-manager-1 and so on.
        bind(ExecutorService.class)
                .annotatedWith(Names.named("jdbcManagerExecutor"))
                .toInstance(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                        .setNameFormat("jdbc-manager-%d")
                        .build()));

        // Registers the RPC service under the key "driver" in a string-keyed map of JSON-RPC
        // services that other modules can extend with their own keys.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("driver").to(DriverService.class);

        install(new PlatformDriversModule());
        install(new RepositoryModule());
    }

    /**
     * Nested and public static so the repository binding can also be installed on its own, apart
     * from the rest of the module.
     */
    public static class RepositoryModule extends AbstractModule {
        @Override
        protected void configure() {
            install(new JdbiRepositoryModule(List.of(
                    JdbiDriverRepository.class)));
        }
    }
}
