/*
 * A Jersey request filter that checks the licence before a resource runs. It normalises the
 * request path and lets the two always-allowed paths through. Every other request passes when
 * usage is not restricted and is aborted otherwise. JSON-RPC calls under rpc/ get a JSON-RPC error
 * body built by licenseRequiredError and readRequestId, and all other calls get a plain 403.
 */
package com.quabevel.amppersonal.rest.filters;

import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Set;

/**
 * Refuses REST and JSON-RPC calls while the licence restricts usage. The licence service itself and the version
 * stay reachable, so a key can still be entered.
 */
public class LicenseFilter implements ContainerRequestFilter {
    /**
     * Compared against the path after trimSlashes, so "/rpc/license/" matches but
     * "rpc/license/extra" does not.
     */
    private static final Set<String> ALWAYS_ALLOWED = Set.of("rpc/license", "version");
    public static final String LICENSE_REQUIRED_MESSAGE = "A valid licence is required";
    /**
     * A plain ObjectMapper, separate from the application's, used here only to parse the request
     * id and write the error. One static instance can serve all requests because ObjectMapper is
     * thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LicenseApplicationService licenseApplicationService;

    public LicenseFilter(final LicenseApplicationService licenseApplicationService) {
        this.licenseApplicationService = licenseApplicationService;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {
        final var path = trimSlashes(requestContext.getUriInfo().getPath());
        // The allow-list test runs first, so the licence service is never asked about the version
        // or licence paths.
        if (ALWAYS_ALLOWED.contains(path) || !licenseApplicationService.isUsageRestricted()) {
            return;
        }
        if (path.startsWith("rpc/")) {
            // JSON-RPC clients read errors from the body, so the refusal is a JSON-RPC error answered with 200.
            requestContext.abortWith(Response.ok(licenseRequiredError(requestContext), MediaType.APPLICATION_JSON).build());
        } else {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity(LICENSE_REQUIRED_MESSAGE).build());
        }
    }

    /**
     * Builds an object with "jsonrpc" set to "2.0", the caller's "id", and an "error" holding the
     * licence error code and message. Echoing the id lets the client match the error to its call.
     */
    private static String licenseRequiredError(final ContainerRequestContext requestContext) throws IOException {
        final var answer = JsonNodeFactory.instance.objectNode();
        answer.put("jsonrpc", "2.0");
        answer.set("id", readRequestId(requestContext));
        final ObjectNode error = answer.putObject("error");
        error.put("code", RpcErrors.LICENSE_REQUIRED_ERROR_CODE);
        error.put("message", LICENSE_REQUIRED_MESSAGE);
        return MAPPER.writeValueAsString(answer);
    }

    private static JsonNode readRequestId(final ContainerRequestContext requestContext) {
        try {
            // Reading the entity stream consumes it, which does no harm here because the request
            // is aborted afterwards. A missing or unparseable body, an object without id, or a
            // batch array, which has no id field, all give a JSON null id.
            final var request = MAPPER.readTree(requestContext.getEntityStream());
            return request != null && request.has("id") ? request.get("id") : JsonNodeFactory.instance.nullNode();
        } catch (IOException e) {
            return JsonNodeFactory.instance.nullNode();
        }
    }

    /**
     * Strips every leading and trailing slash: "//version/" becomes "version", and "/" becomes the
     * empty string.
     */
    private static String trimSlashes(final String path) {
        var result = path;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
