package com.quabevel.core.lineage.core;

import com.quabevel.core.lineage.api.LineageDomain.DomainLineage;
import com.quabevel.core.lineage.api.LineageEdge;
import com.quabevel.core.lineage.api.LineageNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/// Limits a region's lineage to the nodes connected to the canvas.
///
/// The canvas nodes outside the region are the canvas; the lineage's nodes that read from the canvas are walked
/// downstream and those the canvas reads are walked upstream, with [LineageWalk] over the lineage's own graph without
/// the canvas nodes. When nothing in the lineage touches the canvas, the walk starts from the region's rows that hold
/// no other row. When none of the region's rows are in the lineage, the lineage is returned unchanged.
final class RegionReach {

	private RegionReach() {
	}

	static DomainLineage of(final DomainLineage lineage, final String regionId,
							final Collection<LineageNode> canvasNodes, final Collection<LineageEdge> canvasEdges) {
		final var byId = new HashMap<String, LineageNode>();
		lineage.nodes().forEach(node -> byId.put(node.id(), node));
		final var rows = new HashMap<String, LineageNode>();
		final var canvas = new HashSet<String>();
		final var readsCanvas = new HashSet<String>();
		final var readByCanvas = new HashSet<String>();
		for (final var node : canvasNodes) {
			// Canvas nodes in the region are its rows. All others form the canvas.
			if (regionId.equals(node.regionId())) {
				rows.put(node.id(), node);
			} else {
				canvas.add(node.id());
				// A node that a canvas node references is read by the canvas.
				node.references().forEach(reference -> readByCanvas.add(reference.nodeId()));
			}
		}
		// No row of the region is in the lineage, so there is nothing to limit.
		if (rows.keySet().stream().noneMatch(byId::containsKey)) {
			return lineage;
		}
		// Canvas edges and lineage edges both count as touches. An edge counts whichever side the
		// canvas is on.
		collectEdgeTouches(concat(canvasEdges, lineage.edges()), canvas, readsCanvas, readByCanvas);
		// Rows are scanned even when absent from the lineage, but startsAmong keeps only ids in
		// byId.
		collectReferenceTouches(concat(lineage.nodes(), rows.values()), canvas, readsCanvas);
		var downstream = startsAmong(byId.keySet(), canvas, readsCanvas);
		final var upstream = startsAmong(byId.keySet(), canvas, readByCanvas);
		// Both start sets are fresh HashSets, so the fallback can add to them.
		if (downstream.isEmpty() && upstream.isEmpty()) {
			// Nothing touches the canvas: walk both ways from the region's rows that hold no other row.
			final var openRows = openRows(rows, byId);
			downstream.addAll(openRows);
			upstream.addAll(openRows);
		}
		return reached(lineage, regionId, byId, canvas, downstream, upstream);
	}

	/// The nodes an edge leads to from the canvas, and the nodes an edge leads from into the canvas.
	private static void collectEdgeTouches(final Collection<LineageEdge> edges, final Set<String> canvas,
			final Set<String> readsCanvas, final Set<String> readByCanvas) {
		for (final var edge : edges) {
			if (canvas.contains(edge.from())) {
				readsCanvas.add(edge.to());
			}
			if (canvas.contains(edge.to())) {
				readByCanvas.add(edge.from());
			}
		}
	}

	/// The nodes that reference a canvas node.
	private static void collectReferenceTouches(final Collection<LineageNode> nodes, final Set<String> canvas,
			final Set<String> readsCanvas) {
		for (final var node : nodes) {
			if (node.references().stream().anyMatch(reference -> canvas.contains(reference.nodeId()))) {
				readsCanvas.add(node.id());
			}
		}
	}

	/// The answer's nodes that are touched, leaving out the canvas nodes themselves.
	private static Set<String> startsAmong(final Set<String> answer, final Set<String> canvas, final Set<String> touched) {
		final var starts = new HashSet<String>();
		for (final var id : answer) {
			if (touched.contains(id) && !canvas.contains(id)) {
				starts.add(id);
			}
		}
		return starts;
	}

	/// The region's rows present in the lineage that no row names as its parent.
	private static Set<String> openRows(final Map<String, LineageNode> rows, final Map<String, LineageNode> byId) {
		// Only parents named by rows count, so a row held by a non-row node is still open.
		final var holders = rows.values().stream().map(LineageNode::parentId).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		return rows.keySet().stream().filter(byId::containsKey).filter(id -> !holders.contains(id))
				.collect(Collectors.toSet());
	}

	private static DomainLineage reached(final DomainLineage lineage, final String regionId,
			final Map<String, LineageNode> byId, final Set<String> canvas, final Set<String> downstream,
			final Set<String> upstream) {
		// The lineage's own graph without the canvas nodes, followed along edges only.
		final var walk = LineageWalk.of(new HashMap<>(byId) {{
			keySet().removeAll(canvas);
		}}, lineage.edges(), false);
		final var kept = new HashSet<String>();
		kept.addAll(walk.reach(downstream, true));
		kept.addAll(walk.reach(upstream, false));
		final var keptRegions = new HashSet<String>();
		keptRegions.add(regionId);
		// byId.get never misses, because every reached id comes from the copy of byId. The
		// requested region is always kept, even when nothing is reached.
		kept.forEach(id -> keptRegions.add(byId.get(id).regionId()));
		return new DomainLineage(lineage.regions().stream().filter(region -> keptRegions.contains(region.id())).toList(),
				lineage.nodes().stream().filter(node -> kept.contains(node.id())).toList(),
				lineage.edges().stream().filter(edge -> keeps(edge, kept, canvas)).toList(),
				lineage.roots().stream().filter(kept::contains).toList(), lineage.notices());
	}

	private static <T> List<T> concat(final Collection<T> first, final Collection<T> second) {
		final var all = new ArrayList<>(first);
		all.addAll(second);
		return all;
	}

	/**
	 * An edge stays when both ends are kept, or when one end is kept and the other is on the
	 * canvas. Edges between two canvas nodes are dropped, since canvas ids are never kept.
	 */
	private static boolean keeps(final LineageEdge edge, final Set<String> kept, final Set<String> canvas) {
		if (kept.contains(edge.from())) {
			return kept.contains(edge.to()) || canvas.contains(edge.to());
		}
		return kept.contains(edge.to()) && canvas.contains(edge.from());
	}

}
