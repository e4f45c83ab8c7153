/*
 * Routes POST /rpc/{service} by its path segment to one of the injected JSON-RPC services, and
 * lets the shared JsonRpcServer parse the body and call that service.
 */
package com.quabevel.amppersonal.rest.resources;

import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * Dispatches JSON-RPC calls to the services registered by name. The HTTP status is 200 for every call the service
 * handles; JSON-RPC errors travel inside the body.
 */
@Path("/rpc/{service}")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RpcResource {
    private final JsonRpcServer rpcServer;
    private final Map<String, AbstractJsonRpcService> services;

    @Inject
    public RpcResource(final JsonRpcServer rpcServer, final Map<String, AbstractJsonRpcService> services) {
        this.rpcServer = rpcServer;
        this.services = services;
    }

    @POST
    public Response doProcess(@PathParam("service") final String serviceName, final String requestBody) {
        // The lookup is exact and case-sensitive, so /rpc/Foo does not reach a service bound as
        // foo.
        final var service = services.get(serviceName);
        if (service == null) {
            // An unknown name ends in 404 before the body is parsed, unlike errors inside a known
            // service, which come back as 200.
            throw new NotFoundException("No JSON-RPC service " + serviceName);
        }
        // handle returns the JSON-RPC answer as text, which is sent unchanged as the body.
        return Response.ok(rpcServer.handle(requestBody, service)).build();
    }
}
