/*
 * Exposes lineage over JSON-RPC: each JSON POST to /rpc/lineage hands its raw body to the injected
 * JsonRpcServer, which dispatches it to a method of LineageRpcService and returns the JSON reply
 * text.
 */
package com.quabevel.core.lineage.infrastructure.resource;

import com.quabevel.core.lineage.infrastructure.rpc.LineageRpcService;
import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/rpc/lineage")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SuppressWarnings("common-java:DuplicatedBlocks")
public class LineageRpcResource implements AutoDiscoveryResource {

	private final JsonRpcServer rpcServer;

	private final LineageRpcService lineageRpcService;

	@Inject
	public LineageRpcResource(final JsonRpcServer rpcServer, final LineageRpcService lineageRpcService) {
		this.rpcServer = rpcServer;
		this.lineageRpcService = lineageRpcService;
	}

	@POST
	@SuppressWarnings("common-java:DuplicatedBlocks")
	public Response doProcess(final String requestBody) {
		// The HTTP status is always 200, so JSON-RPC errors reach the caller only inside the body
		// that handle returns.
		return Response.ok(rpcServer.handle(requestBody, lineageRpcService)).build();
	}

}
