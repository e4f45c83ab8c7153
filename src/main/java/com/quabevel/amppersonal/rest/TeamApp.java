/*
 * Starts the Team edition of the server and adds, on top of AbstractApp's shared setup, what only
 * it needs: a token check in front of every /api/ request and in front of websocket upgrades, and
 * the DI module that holds the Team bindings. The methods below override AbstractApp hooks.
 * createDiModule runs ProApp.migrateSchema on the data source before building TeamAppModule, and
 * appSpecificRun receives the finished injector. Both filters reach the injector through a
 * supplier, so they look up AuthContext and the token services at each request rather than when
 * they are created.
 */
package com.quabevel.amppersonal.rest;

import com.quabevel.amppersonal.rest.config.TeamAppConfiguration;
import com.quabevel.amppersonal.rest.di.TeamAppModule;
import com.quabevel.amppersonal.rest.filters.TeamAuthFilter;
import com.quabevel.amppersonal.rest.profiler.Profiler;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.dropwizard.core.server.DefaultServerFactory;
import io.dropwizard.core.setup.Bootstrap;
import io.dropwizard.core.setup.Environment;
import io.dropwizard.jetty.HttpsConnectorFactory;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.EnumSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.FilterMapping;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.jakarta.common.JakartaWebSocketSession;
import org.eclipse.jetty.ee10.websocket.jakarta.common.JakartaWebSocketSessionListener;
import org.eclipse.jetty.ee10.websocket.jakarta.server.JakartaWebSocketServerContainer;

/**
 * The Team edition: users log in and every call carries their access token or API key. Start it
 * with {@code server team-config.yml}.
 */
public class TeamApp extends AbstractApp<TeamAppConfiguration> {

    /**
     * commonStartup runs before run(args), which hands the arguments, for example "server
     * team-config.yml", to Dropwizard's command parsing.
     */
    public static void main(final String[] args) throws Exception {
        commonStartup();
        new TeamApp().run(args);
    }

    @Override
    public boolean isSslEnabled(final TeamAppConfiguration appConfiguration) {
        // True only when the server factory is a DefaultServerFactory with at least one HTTPS
        // application connector. Any other factory type, or plain HTTP connectors alone, gives
        // false, and admin connectors are not looked at.
        return appConfiguration.getServerFactory() instanceof DefaultServerFactory serverFactory
                && serverFactory.getApplicationConnectors().stream().anyMatch(HttpsConnectorFactory.class::isInstance);
    }

    @Override
    protected void appSpecificInitialize(final Bootstrap<TeamAppConfiguration> bootstrap) {
        // nothing beyond the common bundles
    }

    @Override
    protected void appSpecificRun(final TeamAppConfiguration appConfiguration, final Environment environment,
                                  final Injector injector) {
        // The mapping covers REQUEST dispatches only, so forwards and error dispatches inside the
        // server are not checked again. The true flag places this mapping after any mappings
        // already declared in the context. The injector is wrapped in a lambda because
        // TeamAuthFilter takes a supplier, the same type the websocket path passes in.
        environment.servlets().addFilter("team-auth", new TeamAuthFilter(() -> injector))
                .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/api/*");
    }

    @Override
    protected Module createDiModule(final TeamAppConfiguration appConfiguration, final Environment environment,
                                    final DataSource dataSource, final Profiler profiler) {
        // Runs on the data source before the Team module is constructed, and reuses the Pro
        // edition's migration step rather than a Team-specific one.
        ProApp.migrateSchema(dataSource);
        return new TeamAppModule(appConfiguration, environment, dataSource, profiler);
    }

    @Override
    protected Consumer<ServletContextHandler> servletContextWebsocketConfigurator(final Supplier<Injector> injectorSupplier,
                                                                                  final String... paths) {
        // The websocket upgrade passes the same check, so each session is bound to its token. Jetty puts its
        // upgrade filter first when the context starts, so the check is put before it once that is done; the
        // identity of an upgrade is cleared once the session's onOpen has read it.
        return context -> context.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(final ServletContextEvent event) {
                final var holder = new FilterHolder(new TeamAuthFilter(injectorSupplier));
                holder.setName("team-auth-websocket");
                final var mapping = new FilterMapping();
                mapping.setFilterName(holder.getName());
                mapping.setPathSpecs(paths);
                mapping.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
                // Filter order follows the mapping list, so the mapping must be prepended as well
                // as the holder for the check to run ahead of the upgrade filter.
                context.getServletHandler().prependFilter(holder);
                context.getServletHandler().prependFilterMapping(mapping);
                JakartaWebSocketServerContainer.getContainer(event.getServletContext())
                        .addSessionListener(new JakartaWebSocketSessionListener() {
                            @Override
                            public void onJakartaWebSocketSessionOpened(final JakartaWebSocketSession session) {
                                // Clears the identity that TeamAuthFilter left in place for the
                                // 101 answer. AuthContext is fetched from the injector at each
                                // opening rather than held in a field.
                                injectorSupplier.get().getInstance(AuthContext.class).reset();
                            }
                        });
            }
        });
    }
}
