/*
 * Runs the single-user server edition by filling in the hooks of the shared application base.
 * Before the dependency-injection module is built, the database schema is migrated with Liquibase
 * from a changelog on the classpath. Every API request and each websocket path passes through a
 * filter that sets the AuthContext to the fixed local user and token, then resets it afterwards.
 * SSL counts as enabled only when the default server factory has an HTTPS application connector.
 */
package com.quabevel.amppersonal.rest;

import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.amppersonal.rest.di.ProAppModule;
import com.quabevel.amppersonal.rest.profiler.Profiler;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.dropwizard.core.server.DefaultServerFactory;
import io.dropwizard.core.setup.Bootstrap;
import io.dropwizard.core.setup.Environment;
import io.dropwizard.jetty.HttpsConnectorFactory;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.sql.DataSource;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

/**
 * The Pro edition: a personal server for one local user. Start it with {@code server config.yml}.
 */
public class ProApp extends AbstractApp<ProAppConfiguration> {
    /**
     * Classpath location of the Liquibase changelog, read through ClassLoaderResourceAccessor.
     */
    static final String CHANGELOG = "db/changelog.xml";

    public static void main(final String[] args) throws Exception {
        // Common setup runs before run hands the arguments to Dropwizard's command parsing.
        commonStartup();
        new ProApp().run(args);
    }

    @Override
    public boolean isSslEnabled(final ProAppConfiguration appConfiguration) {
        // Any other server factory counts as no SSL, and admin connectors are never checked.
        return appConfiguration.getServerFactory() instanceof DefaultServerFactory serverFactory
                && serverFactory.getApplicationConnectors().stream().anyMatch(HttpsConnectorFactory.class::isInstance);
    }

    @Override
    protected void appSpecificInitialize(final Bootstrap<ProAppConfiguration> bootstrap) {
        // nothing beyond the common bundles
    }

    /**
     * The injector exists by now, so the supplier just returns it; passing true for isMatchAfter
     * places this filter after any already declared.
     */
    @Override
    protected void appSpecificRun(final ProAppConfiguration appConfiguration, final Environment environment,
                                  final Injector injector) {
        // every user of the program is the local user: requests run under it, as the code reads it from AuthContext
        environment.servlets().addFilter("local-user", localUserFilter(() -> injector))
                .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/api/*");
    }

    @Override
    protected Module createDiModule(final ProAppConfiguration appConfiguration, final Environment environment,
                                    final DataSource dataSource, final Profiler profiler) {
        // the schema is brought up to date before the injector exists, since eager singletons read the database
        migrateSchema(dataSource);
        // The module is given the data source only after its schema is migrated.
        return new ProAppModule(appConfiguration, environment, dataSource, profiler);
    }

    @Override
    protected Consumer<ServletContextHandler> servletContextWebsocketConfigurator(final Supplier<Injector> injectorSupplier,
                                                                                  final String... paths) {
        // called while AbstractApp's fields are set up, so it may only use its arguments
        return context -> {
            // One holder serves every path, so all websocket paths share a single filter instance.
            final var holder = new FilterHolder(localUserFilter(injectorSupplier));
            for (final var path : paths) {
                // Only REQUEST dispatches are filtered, the same as for the API filter.
                context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
            }
        };
    }

    private static Filter localUserFilter(final Supplier<Injector> injectorSupplier) {
        return (request, response, chain) -> {
            // The injector is fetched on each request, so the supplier may be handed over before
            // the injector exists.
            final var authContext = injectorSupplier.get().getInstance(AuthContext.class);
            // Every request, whatever credentials it carries, runs as LOCAL_USER_ID with
            // LOCAL_TOKEN_ID.
            authContext.init(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_TOKEN_ID);
            try {
                chain.doFilter(request, response);
            } finally {
                // Resetting in finally clears the context even when the chain throws.
                authContext.reset();
            }
        };
    }

    static void migrateSchema(final DataSource dataSource) {
        // try-with-resources closes the connection only after auto-commit has been restored.
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // Liquibase applies only the changesets not yet recorded in the database.
            new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), database).update("");
            // Liquibase turns auto-commit off, and the pool would hand the connection on so: plain Jdbi writes on it
            // (the installation date among them) would never be committed
            connection.setAutoCommit(true);
        } catch (SQLException | LiquibaseException e) {
            // This unchecked exception propagates out of createDiModule, so no module is built
            // after a failed migration.
            throw new IllegalStateException("Cannot bring the application database schema up to date", e);
        }
    }
}
