/*
 * Answers the get_lineage JSON-RPC call. It turns the seed object into one LineageSeed per field,
 * packs them with the optional expansions, home extent and reachability flag into a
 * UnifiedLineageRequest, and returns what LineageComposer.compose builds from it. The mapping
 * handed to the base class turns a LineageException, whether from seed checking or from composing,
 * into a LineageRpcException.
 */
package com.quabevel.core.lineage.infrastructure.rpc;

import com.quabevel.core.lineage.api.LineageException;
import com.quabevel.core.lineage.api.LineageExtent;
import com.quabevel.core.lineage.api.LineageSeed;
import com.quabevel.core.lineage.api.UnifiedLineageRepresentation;
import com.quabevel.core.lineage.api.UnifiedLineageRequest;
import com.quabevel.core.lineage.core.LineageComposer;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/// The lineage JSON-RPC service; requests are answered by the [LineageComposer].
@JsonRpcService
public class LineageRpcService extends AbstractJsonRpcService {

	private final LineageComposer composer;

	@Inject
	public LineageRpcService(final LineageComposer composer) {
		super(createRpcExceptionsBuilder().build());
		this.composer = composer;
	}

	@JsonRpcMethod("get_lineage")
	public UnifiedLineageRepresentation getLineage(@JsonRpcParam("seed") final ObjectNode seed,
	                                               @Nullable @JsonRpcOptional @JsonRpcParam("expand") final List<UnifiedLineageRequest.RegionExpansion> expand,
	                                               @Nullable @JsonRpcOptional @JsonRpcParam("home_extent") final LineageExtent homeExtent,
	                                               @Nullable @JsonRpcOptional @JsonRpcParam("expand_reachable") final Boolean expandReachable)
			throws LineageException {
		// A missing expand_reachable counts as false, and only an explicit true turns it on;
		// absent expand and home_extent pass through as null.
		final var request = new UnifiedLineageRequest(seedsOf(seed), expand, homeExtent,
				Boolean.TRUE.equals(expandReachable));
		return composer.compose(request);
	}

	/// One seed per field of the object, keyed by the domain it starts from; a missing or empty object is rejected.
	static List<LineageSeed> seedsOf(@Nullable final ObjectNode seed) throws LineageException {
		// An empty object is rejected just like a missing one, so every request carries at least
		// one seed.
		if (seed == null || seed.isEmpty()) {
			throw new LineageException("INVALID_SEED",
					"A lineage seed is one object keyed by the domains it starts from");
		}
		final var seeds = new ArrayList<LineageSeed>();
		// Seeds follow the object's field order, so {"a": x, "b": y} gives a seed for a and then
		// one for b, each holding its field's value as a raw JSON node.
		seed.fields().forEachRemaining(field -> seeds.add(new LineageSeed(field.getKey(), field.getValue())));
		return List.copyOf(seeds);
	}

	private static RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
		// The LineageRpcException keeps both the message and the code of the LineageException it
		// replaces.
		return new RpcExceptionsMappingBuilder()
				.put(LineageException.class, e -> new LineageRpcException(e.getMessage(), e.code()));
	}

}
