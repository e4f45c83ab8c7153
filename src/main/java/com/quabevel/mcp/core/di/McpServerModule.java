/*
 * Wires the MCP server. It collects tool specifications into a Guice set that McpToolsModule
 * implementations found by ServiceLoader add to, then registers McpServlet as a singleton
 * auto-discovered servlet and contributes the MCP system preferences. The providers supply the
 * JSON mapper, per-call limits read from preferences, and a no-op OpenTelemetry.
 */
package com.quabevel.mcp.core.di;

import com.quabevel.mcp.api.McpLimits;
import com.quabevel.mcp.api.McpResults;
import com.quabevel.mcp.api.McpToolsModule;
import com.quabevel.mcp.core.McpResultsImpl;
import com.quabevel.mcp.core.McpServlet;
import com.quabevel.mcp.core.McpSystemPreferenceContribution;
import com.quabevel.pro.common.resources.AutoDiscoveryServlet;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.PreferenceService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.opentelemetry.api.OpenTelemetry;

import java.util.ServiceLoader;

/**
 * The MCP server at {@link McpServlet#PATH}, with the tools of every {@link McpToolsModule} found
 * with {@link ServiceLoader}.
 */
public class McpServerModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declares the set even when no tools module is found, so McpServlet's
        // Set<SyncToolSpecification> can still be injected, empty.
        Multibinder.newSetBinder(binder(), SyncToolSpecification.class);
        // Uses this module's class loader, so tools modules visible to that loader are installed
        // into this same injector.
        ServiceLoader.load(McpToolsModule.class, getClass().getClassLoader()).forEach(this::install);

        bind(McpResults.class).to(McpResultsImpl.class);
        Multibinder.newSetBinder(binder(), PreferenceContribution.class).addBinding()
                .to(McpSystemPreferenceContribution.class);
        // Singleton scope means one servlet, and so one transport and one server, for the whole
        // application.
        Multibinder.newSetBinder(binder(), AutoDiscoveryServlet.class).addBinding().to(McpServlet.class)
                .in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    McpJsonMapper jsonMapper(final ObjectMapper objectMapper) {
        // Wraps the application's own ObjectMapper, so MCP messages use the same Jackson
        // configuration.
        return new JacksonMcpJsonMapper(objectMapper);
    }

    // unscoped: a changed preference applies to the next call
    @Provides
    McpLimits limits(final PreferenceService preferenceService) {
        // The default row count is a constant, while the byte limit and the largest allowed row
        // count come from preferences.
        return new McpLimits(preferenceService.getValue(McpSystemPreferenceContribution.MAX_BYTES),
                McpLimits.DEFAULT_MAX_ROWS,
                preferenceService.getValue(McpSystemPreferenceContribution.MAX_ALLOWED_ROWS));
    }

    // no telemetry exporter is configured in this program
    @Provides
    @Singleton
    OpenTelemetry openTelemetry() {
        return OpenTelemetry.noop();
    }
}
