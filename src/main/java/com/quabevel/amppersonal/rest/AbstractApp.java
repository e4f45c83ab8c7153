/*
 * Base Dropwizard application that joins a Guice injector to the server and registers the shared
 * REST resources, servlets, filters and websocket endpoints. initialize adds the encryption-key
 * bundle, two static asset bundles and the websocket bundle inside one profiler span, then calls
 * the subclass hook. run builds and manages the data source, adds lifecycle listeners, asks the
 * subclass for the DI module, creates the injector and only then registers everything taken from
 * it. The injector field is the shared state: websocket endpoint configurators and the fatal-error
 * reporter read it later, so they work only once run has set it.
 */
package com.quabevel.amppersonal.rest;

import com.quabevel.amppersonal.rest.config.AbstractAppConfiguration;
import com.quabevel.amppersonal.rest.filters.AbstractGenericExceptionMapper;
import com.quabevel.amppersonal.rest.filters.CopyExceptionMapper;
import com.quabevel.amppersonal.rest.filters.LicenseFilter;
import com.quabevel.amppersonal.rest.managed.LifecycleManager;
import com.quabevel.amppersonal.rest.profiler.Profiler;
import com.quabevel.amppersonal.rest.resources.CatalogExportImportResource;
import com.quabevel.amppersonal.rest.resources.ConnectionInfoExportImportResource;
import com.quabevel.amppersonal.rest.resources.DriverResource;
import com.quabevel.amppersonal.rest.resources.FileProcessorResource;
import com.quabevel.amppersonal.rest.resources.FileResource;
import com.quabevel.amppersonal.rest.resources.RpcResource;
import com.quabevel.amppersonal.rest.resources.VersionResource;
import com.quabevel.amppersonal.rest.servlet.CopyUnloadServlet;
import com.quabevel.amppersonal.rest.servlet.DataInsertServlet;
import com.quabevel.amppersonal.rest.servlet.ErrorHandlingServletHolder;
import com.quabevel.amppersonal.rest.servlet.SaveTableServlet;
import com.quabevel.amppersonal.rest.util.ObjectMapperResolver;
import com.quabevel.amppersonal.rest.websocket.CommandChannelWsEndpoint;
import com.quabevel.amppersonal.rest.websocket.LspWsEndpoint;
import com.quabevel.amppersonal.rest.websocket.WebsocketBundle;
import com.quabevel.core.encryption.api.EncryptionKeyHolder;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.resources.AutoDiscoveryFilter;
import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.quabevel.pro.common.resources.AutoDiscoveryServlet;
import com.quabevel.pro.common.utils.ClassUtils;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.ObjectStoreUploadFolderServlet;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.ObjectStoreUploadServlet;
import com.quabevel.pro.objectstore.connectioninfo.infrastructure.resource.ObjectStoreConnectionInfoExportImportResource;
import com.quabevel.team.catalog.realtimeeditor.infrastructure.CatalogLiveEditWebSocketEndpoint;
import com.quabevel.team.common.websocket.AccessTokenBoundWsEndpoint;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;

import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.core.Application;
import io.dropwizard.core.ConfiguredBundle;
import io.dropwizard.core.setup.Bootstrap;
import io.dropwizard.core.setup.Environment;
import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jersey.setup.JerseyEnvironment;
import io.dropwizard.lifecycle.ServerLifecycleListener;
import io.dropwizard.lifecycle.setup.LifecycleEnvironment;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.websocket.server.ServerEndpointConfig;

import java.security.Security;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.LifeCycle;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A is the configuration type; run reads its data source factory, and the encryption-key bundle
 * reads its encryption key.
 */
public abstract  class AbstractApp <A extends AbstractAppConfiguration> extends Application<A> {
        
    private static final Logger log = LoggerFactory.getLogger(AbstractApp.class);
    
    public static final String APPLICATION_PATH = "applicationPath";
    
    /**
     * Classpath folder served at the site root by the second asset bundle in initialize.
     */
    public static final String APPLICATION_PAGE_FOLDER = "/webui";
    
    protected static final String INDEX_HTML = "index.html";
    
    /**
     * After the server starts, logs the name and actual local port of every ServerConnector; other
     * connector kinds are skipped. The actual port matters when the configured port is 0 and the
     * OS picks one.
     */
    private static final ServerLifecycleListener START_MESSAGE_LISTENER = (server) -> {
        for (var connector: server.getConnectors()) {
            if (connector instanceof ServerConnector) {
                log.info("Started Cynerix Pro connector {}-{}", connector.getName(), ((ServerConnector)connector).getLocalPort());
            }
        }
    };
        
    /**
     * Starts as a no-op; initialize and run both read this field, so a replacement has to be set
     * before initialize to cover its span.
     */
    protected Profiler profiler = Profiler.NOOP;
    
    /**
     * Null until run creates it, so any reader that can run earlier must handle null, as
     * reportFatalError does.
     */
    private Injector injector;
        
    /**
     * This initializer runs during the base constructor, before any injector exists and before
     * subclass fields are set, so servletContextWebsocketConfigurator gets this::getInjector
     * rather than an injector. The three paths passed to it must match the three endpoint paths.
     */
    protected final WebsocketBundle websocketBundle = new WebsocketBundle(
            servletContextWebsocketConfigurator(this::getInjector, "/lsp", "/command", "/liveedit"),
            createWsEndpointConfig(LspWsEndpoint.class, "/lsp"),
            createWsEndpointConfig(CommandChannelWsEndpoint.class, "/command"),
            createWsEndpointConfig(CatalogLiveEditWebSocketEndpoint.class, "/liveedit")
    );
    
    static void commonStartup() {
        // re-enables some algorithms disabled by the JDK security defaults
        setSecurityProperties();
    }
    
    @Override
    public void initialize(final Bootstrap<A> bootstrap) {
        super.initialize(bootstrap);
        // The shared bundles are added first and the subclass hook runs last, all timed as one
        // profiler span.
        profiler.profile("server bootstrap initialize", () -> {
            addEncryptionKeyBundle(bootstrap);
            bootstrap.addBundle(new AssetsBundle("/assets", "/assets")); 
            // Serves the web UI folder at the root with index.html as the index page; it needs its
            // own name, WebApplication, because a second asset bundle is registered.
            bootstrap.addBundle(new AssetsBundle(APPLICATION_PAGE_FOLDER, "/", "index.html", "WebApplication")); 
            bootstrap.addBundle(websocketBundle);
            
            appSpecificInitialize(bootstrap);
        });
    }
    
    @Override
    protected void onFatalError(Throwable t) {
        log.error("Fatal error occurred: ", t); 
        reportFatalError(t);
        super.onFatalError(t);        
    }
    
    @Override
    public void run(final A appConfiguration, final Environment environment) {        
        // The data source is built with the environment's metrics under the name
        // tx_app_data_source, and it is managed so it starts and stops with the server.
        var dataSource = appConfiguration.getDataSource().build(environment.metrics(), "tx_app_data_source");        
        var lifecycle = environment.lifecycle();        
        lifecycle.manage(dataSource);    
        lifecycle.addServerLifecycleListener(START_MESSAGE_LISTENER);
        addProfilerServerListener(lifecycle);
        // The module is built first and beforeStartUp runs next, so the hook acts before the
        // injector exists and before any binding is created.
        var diModule = createDiModule(appConfiguration, environment, dataSource, profiler);        
        beforeStartUp(appConfiguration);
        injector = profiler.profile("server injector creation", () -> createInjector(diModule));        
        // LifecycleManager comes from the injector, so it can only be managed after the injector
        // exists.
        lifecycle.manage(injector.getInstance(LifecycleManager.class));
        profiler.profile("server resources and servlets registration", () -> {
            // Registration fetches its instances from the injector, so it must follow injector
            // creation.
            registerResourcesAndServlets(environment);
        });
        // The subclass hook runs last and receives the finished injector.
        appSpecificRun(appConfiguration, environment, injector);
    }

    /**
     * Times the Jetty start. Start and started events fire for many components, so both methods
     * act only for the Server; for example, starting at 1000 ms and started at 3500 ms reports
     * 2500 ms. The start time lives in the listener's own field.
     */
    private void addProfilerServerListener(LifecycleEnvironment lifecycle) {
        lifecycle.addEventListener(new LifeCycle.Listener() {
            private long started;
            @Override
            public void lifeCycleStarting(LifeCycle event) {
                if (event instanceof Server) {
                    started = System.currentTimeMillis();
                }
            }

            @Override
            public void lifeCycleStarted(LifeCycle event) {
                if (event instanceof Server) {
                    profiler.profile("server jetty start took %d ms".formatted(System.currentTimeMillis() - started));
                }
            }
        });
    }

    private void registerResourcesAndServlets(Environment environment) {
        var jerseyInstance = environment.jersey();
        // Resources are registered as instances taken from the injector, not as classes, so Jersey
        // uses the Guice-built objects and their dependencies.
        jerseyInstance.register(injector.getInstance(RpcResource.class));
        jerseyInstance.register(MultiPartFeature.class);
        jerseyInstance.register(JacksonFeature.class);
        // Hands the injector's ObjectMapper to Jersey, so JSON is written and read with that
        // mapper rather than a default one.
        jerseyInstance.register(new ObjectMapperResolver(injector.getInstance(ObjectMapper.class)));
        jerseyInstance.register(injector.getInstance(VersionResource.class));
        jerseyInstance.register(injector.getInstance(FileResource.class));
        jerseyInstance.register(injector.getInstance(DriverResource.class));
        jerseyInstance.register(injector.getInstance(FileProcessorResource.class));
        jerseyInstance.register(injector.getInstance(CatalogExportImportResource.class));

        jerseyInstance.register(AbstractGenericExceptionMapper.EXTERNAL_FS_EXCEPTION_MAPPER);
        jerseyInstance.register(AbstractGenericExceptionMapper.FILE_PROCESSOR_EXCEPTION_MAPPER);
        jerseyInstance.register(AbstractGenericExceptionMapper.NPE_EXCEPTION_MAPPER);
        jerseyInstance.register(AbstractGenericExceptionMapper.FORM_DATA_PARAM_EXCEPTION_MAPPER);
        jerseyInstance.register(AbstractGenericExceptionMapper.OPERATION_NOT_ALLOWED_MAPPER);
        jerseyInstance.register(new CopyExceptionMapper());
        jerseyInstance.register(injector.getInstance(ConnectionInfoExportImportResource.class));
        jerseyInstance.register(injector.getInstance(ObjectStoreConnectionInfoExportImportResource.class));

        // The auto-discovery sets are optional: the binding check avoids asking Guice for a Set
        // that has no binding, which would fail.
        if (injector.getBindings().containsKey(Key.get(ClassUtils.getSetTypeLiteral(AutoDiscoveryResource.class)))) {
            injector.getInstance(Key.get(ClassUtils.getSetTypeLiteral(AutoDiscoveryResource.class))).forEach(jerseyInstance::register);
        }

        if (injector.getBindings().containsKey(Key.get(ClassUtils.getSetTypeLiteral(AutoDiscoveryFilter.class)))) {
            // Each discovered filter is added under its own name and mapped to its URL patterns
            // for REQUEST dispatches only; false places it ahead of the filter mappings already
            // declared.
            injector.getInstance(Key.get(ClassUtils.getSetTypeLiteral(AutoDiscoveryFilter.class)))
                    .forEach(f -> environment.servlets().addFilter(f.name(), f)
                            .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, f.urlPatterns().toArray(String[]::new)));
        }

        // One error reporter is fetched once and shared by every ErrorHandlingServletHolder below.
        var errorReporter = injector.getInstance(ExceptionReportingService.class);
        if (injector.getBindings().containsKey(Key.get(ClassUtils.getSetTypeLiteral(AutoDiscoveryServlet.class)))) {
            injector.getInstance(Key.get(ClassUtils.getSetTypeLiteral(AutoDiscoveryServlet.class)))
                    .forEach(servlet -> environment.getApplicationContext().addServlet(new ErrorHandlingServletHolder(servlet, errorReporter), servlet.pathSpec()));
        }

        environment.jersey().register(new LicenseFilter(injector.getInstance(LicenseApplicationService.class)));

        // These servlets are bound as HttpServlet with a binding annotation, so each Key picks one
        // binding, and each is mapped to a single path.
        environment.getApplicationContext().addServlet(new ErrorHandlingServletHolder(injector.getInstance(Key.get(HttpServlet.class, CopyUnloadServlet.class)), errorReporter), "/api/copy");
        environment.getApplicationContext().addServlet(new ErrorHandlingServletHolder(injector.getInstance(Key.get(HttpServlet.class, DataInsertServlet.class)), errorReporter), "/api/data-insert");
        environment.getApplicationContext().addServlet(new ErrorHandlingServletHolder(injector.getInstance(Key.get(HttpServlet.class, SaveTableServlet.class)), errorReporter), "/api/save-table");
        environment.getApplicationContext().addServlet(new ErrorHandlingServletHolder(injector.getInstance(Key.get(HttpServlet.class, ObjectStoreUploadServlet.class)), errorReporter), "/api/objectstore/browser/upload");
        environment.getApplicationContext().addServlet(new ErrorHandlingServletHolder(injector.getInstance(Key.get(HttpServlet.class, ObjectStoreUploadFolderServlet.class)), errorReporter), "/api/objectstore/browser/upload-folder");
    }

    public void addEncryptionKeyBundle(final Bootstrap<A> bootstrap) {
        // The bundle's run executes during startup before the application's run, so the static key
        // holder is set before the injector or any service is created.
        bootstrap.addBundle(new ConfiguredBundle<A>() {
            @Override
            public void run(A configuration, Environment environment) {
                EncryptionKeyHolder.setEncryptionKey(configuration.getEncryptionKey());
            }
        });
    }

    public Injector getInjector() {
        return injector;
    }
    
    public abstract boolean isSslEnabled(A appConfiguration);
    
    /**
     * Called in run after the DI module is built and before the injector is created.
     */
    protected void beforeStartUp(A appConfiguration) {
        //NB: hook for subclasses
    }
        
    /**
     * Called inside the profiler span in run; subclasses can override it to change how the
     * injector is made from the module.
     */
    protected Injector createInjector(Module appModule) {
        return Guice.createInjector(appModule);
    }
    
    protected abstract void appSpecificInitialize(Bootstrap<A> bootstrap);
   
    protected abstract void appSpecificRun(A appConfiguration, Environment environment, Injector injector);
    
    /**
     * Receives the data source that run has already built and placed under lifecycle management.
     */
    protected abstract Module createDiModule(A appConfiguration, Environment environment, DataSource tx_app_data_source, final Profiler profiler);
    
    protected abstract Consumer<ServletContextHandler> servletContextWebsocketConfigurator(Supplier<Injector> injectorSupplier, String... paths);
    
    /**
     * The endpoint class and path build a server endpoint config whose configurator takes each
     * endpoint instance from the injector when a connection opens, instead of letting the
     * container create it. Endpoint classes must therefore be resolvable by Guice, and run must
     * have set the injector.
     */
    private ServerEndpointConfig createWsEndpointConfig(Class<? extends AccessTokenBoundWsEndpoint> clazz, String path) {
        return ServerEndpointConfig.Builder.create(clazz, path).configurator(new ServerEndpointConfig.Configurator() {
            @Override
            public <T> T getEndpointInstance(Class<T> endpointClass) {
                return injector.getInstance(endpointClass);
            }
            
        }).build();
    }
    
    private static void setSecurityProperties() {
        // removes MD5-based entries from the JDK's disabled algorithm lists
        enableSecurityAlgorithms("jdk.tls.disabledAlgorithms","SSLv3", "MD5withRSA");
        enableSecurityAlgorithms("jdk.certpath.disabledAlgorithms","MD5");
    }

    private static void enableSecurityAlgorithms(String option, String ...algorithms) {
        var prevValue = Security.getProperty(option);
        if (prevValue == null) {
            return;
        }
        var algorithmsToEnable = new HashSet<>(Arrays.asList(algorithms));
        var newValue = Arrays.stream(prevValue.split(","))
                .map(String::trim)
                .filter(v -> !algorithmsToEnable.contains(v))
                .collect(Collectors.joining(", "));

        if (!newValue.equals(prevValue)) {
            // the property is only set when something was removed
            Security.setProperty(option, newValue);
        }
    }

    /**
     * Skips reporting when the fatal error comes before the injector exists, and catches any
     * failure of the reporting itself, so onFatalError still reaches the super call.
     */
    private void reportFatalError(Throwable th) {
        try {
            if (injector != null) {
                injector.getInstance(ExceptionReportingService.class).report(th);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

}
