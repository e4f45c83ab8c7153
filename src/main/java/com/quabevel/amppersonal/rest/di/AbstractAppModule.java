/*
 * Builds the Guice bindings shared by every edition from the configuration, the Dropwizard
 * environment, the data source and the profiler given to the constructor. configure runs in a
 * fixed order: plain instances and named strings, then the database and transaction wiring, then
 * the method interceptors, then empty plug-in sets and the RPC service map, then the feature
 * modules. Last comes the edition's appSpecificConfigure, which can add to those sets and that
 * map. Subclasses supply the node id, product, file-system types and thread counts through
 * abstract methods. The ObjectMapper and JsonRpcServer come from provider methods that share one
 * mapper.
 */
package com.quabevel.amppersonal.rest.di;

import com.quabevel.amppersonal.rest.config.AbstractAppConfiguration;
import com.quabevel.amppersonal.rest.profiler.Profiler;
import com.quabevel.amppersonal.rest.servlet.LocalSaveTableServlet;
import com.quabevel.amppersonal.rest.servlet.SaveTableServlet;
import com.quabevel.amppersonal.rest.websocket.CommandChannelWsEndpoint;
import com.quabevel.api.CommandChannel;
import com.quabevel.comment.di.CommentModule;
import com.quabevel.core.assistantai.di.AssistantAiModule;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.lineage.di.LineageModule;
import com.quabevel.mcp.core.di.McpServerModule;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.core.serialization.api.SubtypeIdentifiers;
import com.quabevel.pro.cloudproviderauth.api.OAuthConfiguration;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.appinfo.api.ProductApplicationInfoService;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.LoggingExceptionReportingService;
import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.common.resources.AutoDiscoveryFilter;
import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.quabevel.pro.common.resources.AutoDiscoveryServlet;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.connectioninfo.di.ConnectionInfoModule;
import com.quabevel.pro.driver.di.DriverServiceModule;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.di.ExternalFileSystemModule;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.job.di.JobModule;
import com.quabevel.pro.logging.api.Loggable;
import com.quabevel.pro.lsp.di.LspModule;
import com.quabevel.pro.logging.api.LoggableInterceptor;
import com.quabevel.pro.objectstore.di.ObjectStoreModule;
import com.quabevel.pro.permission.di.PermissionModule;
import com.quabevel.pro.platform.di.PlatformModule;
import com.quabevel.pro.preference.di.PreferenceModule;
import com.quabevel.pro.queryhistory.di.QueryHistoryModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.RpcExceptionMappingInterceptor;
import com.quabevel.pro.savedataset.di.SaveDatasetModule;
import com.quabevel.pro.search.di.SearchModule;
import com.quabevel.pro.threading.api.ContextProvider;
import com.quabevel.pro.tx.TransactionInterceptor;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.TransactionScopedConnectionProvider;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.script.di.QuabevelScriptModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import io.dropwizard.core.setup.Environment;

import jakarta.servlet.http.HttpServlet;


import java.util.Set;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bindings every edition shares: configuration, JSON, the application database with its transactions, ids,
 * error reporting, interceptors and the plug-in sets. The edition adds its own modules in
 * {@link #appSpecificConfigure()}.
 */
public abstract class AbstractAppModule<C extends AbstractAppConfiguration> extends AbstractModule {
    private static final Logger log = LoggerFactory.getLogger(AbstractAppModule.class);

    /**
     * Computed once when the class loads: 8 processors give 4, while 3 give 1, which is raised to
     * 2.
     */
    protected static final int HALF_CPU_AT_LEAST_TWO = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

    protected final C appConfiguration;
    protected final Environment environment;
    private final DataSource dataSource;
    private final Profiler profiler;

    protected AbstractAppModule(final C appConfiguration, final Environment environment, final DataSource dataSource,
                                final Profiler profiler) {
        this.appConfiguration = appConfiguration;
        this.environment = environment;
        this.dataSource = dataSource;
        this.profiler = profiler;
    }

    @Nonnull
    protected abstract String nodeId();

    @Nonnull
    protected abstract Product product();

    protected abstract void appSpecificConfigure();

    protected abstract Set<FileSystemType> supportedExternalFileSystems();

    protected abstract int getDbBrowserBackgroundRefreshThreadCount();

    protected abstract int getLangServerDiagnosticExecutorThreadCount();

    protected abstract int getOAuthExecutorMinThreadCount();

    @Override
    protected void configure() {
        // product() and nodeId() are called directly here, before any binding exists, so
        // subclasses must answer them without injection.
        log.info("Configuring {} on node {}", product().getAppName(), nodeId());
        bind(Environment.class).toInstance(environment);
        bind(Profiler.class).toInstance(profiler);
        bind(Product.class).toInstance(product());
        bind(ApplicationInfoService.class).toInstance(new ProductApplicationInfoService(product()));
        // Injected as @Named("publicUrl") and @Named("licenseServerUrl"). The strings are captured
        // when the module is configured, so later changes to the configuration object are not
        // seen.
        bind(String.class).annotatedWith(Names.named("publicUrl")).toInstance(appConfiguration.getPublicUrl());
        bind(String.class).annotatedWith(Names.named("licenseServerUrl")).toInstance(appConfiguration.getLicenseServerUrl());
        bind(OAuthConfiguration.class).toInstance(appConfiguration.getOauth());
        // Both are singletons, so the whole injector shares one reporter and one id generator.
        bind(ExceptionReportingService.class).to(LoggingExceptionReportingService.class).in(Scopes.SINGLETON);
        bind(IdGenerator.class).to(UuidIdGenerator.class).in(Scopes.SINGLETON);

        // configureDatabase binds the transaction interceptor before the two below. Guice calls
        // interceptors in binding order, so on a method that is both @Transactional and
        // @JsonRpcMethod or @Loggable, the transaction wraps the others.
        configureDatabase();

        // Only @JsonRpcMethod methods of AbstractJsonRpcService subclasses are wrapped, and only
        // on instances Guice creates; Guice cannot intercept private or final methods.
        bindInterceptor(Matchers.subclassesOf(AbstractJsonRpcService.class), Matchers.annotatedWith(JsonRpcMethod.class),
                new RpcExceptionMappingInterceptor());
        // Any class that Guice constructs qualifies, so @Loggable works outside the RPC services
        // too.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Loggable.class), new LoggableInterceptor());

        // Sets that plug-ins and areas add to; declared here so they exist when nobody adds to them.
        Multibinder.newSetBinder(binder(), ContextProvider.class);
        Multibinder.newSetBinder(binder(), Lifecycle.class);
        Multibinder.newSetBinder(binder(), AutoDiscoveryResource.class);
        Multibinder.newSetBinder(binder(), AutoDiscoveryFilter.class);
        Multibinder.newSetBinder(binder(), AutoDiscoveryServlet.class);
        // Keyed by RPC service name. Editions add entries by calling newMapBinder again with the
        // same types, and Guice merges those calls into one map; a key bound twice makes injector
        // creation fail.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class);

        // The endpoint class itself stays unscoped: each websocket session gets its own instance.
        bind(CommandChannel.class).to(CommandChannelWsEndpoint.class).in(Scopes.SINGLETON);

        install(new PreferenceModule());
        install(new JobModule());
        install(new PlatformModule());
        install(new DriverServiceModule());
        // Receives the emulator endpoints from the configuration and the edition's set of
        // supported file-system types.
        install(new ExternalFileSystemModule(appConfiguration.getObjectStoreEmulator(), supportedExternalFileSystems()));
        install(new ObjectStoreModule());
        install(new ConnectionInfoModule());
        install(new PermissionModule());
        install(new SearchModule());
        install(new McpServerModule());
        install(new QueryHistoryModule());
        install(new CommentModule());
        install(new LineageModule());
        install(new QuabevelScriptModule());
        install(new SaveDatasetModule());
        // The diagnostic thread count comes from the edition; Team passes 1.
        install(new LspModule(getLangServerDiagnosticExecutorThreadCount()));
        // The web search token and per-second rate are handed over as read at configure time.
        install(new AssistantAiModule(appConfiguration.getBraveSearchSubscriptionToken(),
                appConfiguration.getBraveSearchRateLimit()));
        install(new AssistantAiModule.AgentV2BindingModule());
        install(new AssistantAiModule.ProPersonalityModule());
        // Any HttpServlet injected with @SaveTableServlet gets the single LocalSaveTableServlet
        // instance.
        bind(HttpServlet.class).annotatedWith(SaveTableServlet.class).to(LocalSaveTableServlet.class).in(Scopes.SINGLETON);

        // Called last so the edition's bindings can add to every set and map declared above.
        appSpecificConfigure();
    }

    private void configureDatabase() {
        bind(DataSource.class).toInstance(dataSource);
        // The database kind is derived from the JDBC URL in the database settings rather than from
        // a live connection.
        bind(Dbms.class).toInstance(Dbms.fromJdbcUrl(appConfiguration.getDataSource().getUrl()));
        final ConnectionProvider connections = dataSource::getConnection;
        final var transactionConnections = new TransactionScopedConnectionProvider(connections);
        bind(ConnectionProvider.class).toInstance(connections);
        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactionConnections);
        install(new JdbiModule(null, null));
        install(new JdbiModule(TransactionScope.class));
        // getProvider defers the EventBatchController lookup until the interceptor runs, since no
        // injector exists while configure runs and the provider cannot be used before it does.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
                new TransactionInterceptor(transactionConnections, getProvider(EventBatchController.class)));
    }

    /**
     * Starts from Dropwizard's own mapper, so REST and RPC share its settings, and registers the
     * subtype identifiers found under the "com.quabevel" prefix. As a singleton, this runs once
     * per injector.
     */
    @Provides
    @Singleton
    ObjectMapper objectMapper() {
        return SubtypeIdentifiers.registerAll(environment.getObjectMapper(), "com.quabevel");
    }

    /**
     * Uses the singleton mapper above, so JSON-RPC payloads are read and written with the same
     * subtype identifiers as REST.
     */
    @Provides
    @Singleton
    JsonRpcServer jsonRpcServer(final ObjectMapper mapper) {
        return JsonRpcServer.withMapper(mapper);
    }
}
