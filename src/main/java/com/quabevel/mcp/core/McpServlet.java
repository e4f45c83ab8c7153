/*
 * Serves MCP over streamable HTTP at one fixed path. The constructor builds the transport first,
 * with the auth bridge's context extractor, then builds a sync server over it. In that server each
 * injected tool keeps its definition but gets a handler wrapped twice, first by the auth bridge
 * and then by the observer. Every request first passes a licence check and then an
 * enabled-preference check, and only then reaches the transport. init and destroy start and stop
 * the transport and the server in the servlet lifecycle.
 */
package com.quabevel.mcp.core;

import com.quabevel.amppersonal.rest.filters.LicenseFilter;
import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.pro.common.resources.AutoDiscoveryServlet;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.preference.api.PreferenceService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema.ServerCapabilities;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

/**
 * The MCP server over the streamable HTTP transport. Each tool runs as the caller that the request's
 * authentication made current, and every call is observed.
 */
@Singleton
public class McpServlet extends AutoDiscoveryServlet {

    /**
     * Used both as the transport's endpoint and as this servlet's path spec, so the two cannot
     * drift apart.
     */
    public static final String PATH = "/api/mcp";

    private final HttpServletStreamableServerTransportProvider transport;
    private final McpSyncServer server;
    private final PreferenceService preferenceService;
    private final LicenseApplicationService licenseApplicationService;

    @Inject
    public McpServlet(final McpJsonMapper jsonMapper, final ObjectMapper objectMapper, final McpAuthBridge authBridge,
                      final McpToolCallObserver observer, final Set<SyncToolSpecification> tools,
                      final PreferenceService preferenceService,
                      final LicenseApplicationService licenseApplicationService) {
        this.preferenceService = preferenceService;
        this.licenseApplicationService = licenseApplicationService;
        // Built before the server because McpServer.sync needs the transport. The context
        // extractor turns each HTTP request into the context the wrapped handlers read the caller
        // from.
        this.transport = HttpServletStreamableServerTransportProvider.builder()
                .jsonMapper(jsonMapper)
                .mcpEndpoint(PATH)
                .contextExtractor(authBridge.contextExtractor())
                .build();
        // Announces tool support and validates tool arguments with EnglishJsonSchemaValidator. The
        // observer wraps the auth-wrapped handler, so a call is still observed when the inner
        // wrapper fails. McpToolAccess is derived from each tool's definition.
        this.server = McpServer.sync(transport)
                .jsonMapper(jsonMapper)
                .capabilities(ServerCapabilities.builder().tools(true).build())
                .jsonSchemaValidator(new EnglishJsonSchemaValidator(objectMapper))
                .tools(tools.stream()
                        .map(spec -> SyncToolSpecification.builder()
                                .tool(spec.tool())
                                .callHandler(observer.observe(McpToolAccess.of(spec.tool()),
                                        authBridge.wrap(spec.callHandler())))
                                .build())
                        .toList())
                .build();
    }

    @Override
    public String pathSpec() {
        return PATH;
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
        // The transport needs the servlet config too, and it is given only after the base servlet
        // has been set up.
        transport.init(config);
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // a servlet outside Jersey, so LicenseFilter doesn't see it: the same refusal is given here
        if (licenseApplicationService.isUsageRestricted()) {
            // The licence is checked before the preference, so a restricted licence gets 403 with
            // a text message even when the server is also disabled.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/plain");
            response.getWriter().write(LicenseFilter.LICENSE_REQUIRED_MESSAGE);
            return;
        }
        // read on every request, so switching the preference off takes effect without a restart
        if (!Boolean.TRUE.equals(preferenceService.getValue(McpSystemPreferenceContribution.ENABLED))) {
            // A disabled server answers 404, as if the endpoint did not exist.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The MCP server is disabled");
            return;
        }
        transport.service(request, response);
    }

    @Override
    public void destroy() {
        // The MCP server is closed before the base servlet is torn down.
        server.closeGracefully();
        super.destroy();
    }
}
