/*
 * A Dropwizard bundle that, when run, lets the caller prepare the application's servlet context.
 * It then installs Jetty's jakarta websocket container on that context with the given endpoints.
 */
package com.quabevel.amppersonal.rest.websocket;

import io.dropwizard.core.Configuration;
import io.dropwizard.core.ConfiguredBundle;
import io.dropwizard.core.setup.Environment;

import jakarta.websocket.server.ServerEndpointConfig;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;

/**
 * Registers the program's websocket endpoints on Jetty's jakarta websocket container, after the configurator has
 * prepared the servlet context (for example with a filter that sets the user of the upgrade request).
 */
public class WebsocketBundle implements ConfiguredBundle<Configuration> {
    private final Consumer<ServletContextHandler> contextConfigurator;
    private final List<ServerEndpointConfig> endpointConfigs;

    public WebsocketBundle(final Consumer<ServletContextHandler> contextConfigurator, final ServerEndpointConfig... endpointConfigs) {
        this.contextConfigurator = contextConfigurator;
        // List.of copies the varargs array, so later changes to the caller's array do not reach
        // the bundle, and a null endpoint throws here.
        this.endpointConfigs = List.of(endpointConfigs);
    }

    @Override
    public void run(final Configuration configuration, final Environment environment) {
        final ServletContextHandler context = environment.getApplicationContext();
        // Runs first, so anything it adds to the context is in place before the websocket
        // container is configured.
        contextConfigurator.accept(context);
        JakartaWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
            for (final var endpointConfig : endpointConfigs) {
                // This callback runs when the container is initialized at server start, not during
                // run.
                container.addEndpoint(endpointConfig);
            }
        });
    }
}
