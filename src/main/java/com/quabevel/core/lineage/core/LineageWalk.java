package com.quabevel.core.lineage.core;

import com.quabevel.core.lineage.api.LineageEdge;
import com.quabevel.core.lineage.api.LineageNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// The walkable graph over a set of [LineageNode]s plus a set of [LineageEdge]s: which nodes each node flows into and
/// from, which nodes each node holds, and which nodes any fact flows through at all.
///
/// Direction is explicit: [downstream] from where the data flows (`from` -> `to`), [upstream] from where it comes
/// from (`to` -> `from`).
final class LineageWalk {

	private final Map<String, LineageNode> nodes;

	/**
	 * From id to the ids it flows into. A flow recorded twice, once as an edge and once as a
	 * reference, appears twice here.
	 */
	private final Map<String, List<String>> downstream = new HashMap<>();

	private final Map<String, List<String>> upstream = new HashMap<>();

	/// Parent id -> child ids for every node whose parent is among the nodes.
	private final Map<String, List<String>> held = new HashMap<>();

	/**
	 * Ids that are an endpoint of at least one recorded flow; isLinked reads only this set and
	 * held.
	 */
	private final Set<String> flowing = new HashSet<>();

	private LineageWalk(final Map<String, LineageNode> nodes) {
		this.nodes = nodes;
	}

	/// Builds the walk. When [references] is true each of a node's [LineageNode#references()] also flows from the
	/// referenced node to the node that references it.
	static LineageWalk of(final Map<String, LineageNode> nodes, final Collection<LineageEdge> edges,
			final boolean references) {
		final var walk = new LineageWalk(nodes);
		edges.forEach(edge -> walk.flow(edge.from(), edge.to()));
		if (references) {
			for (final var node : nodes.values()) {
				node.references().stream().filter(reference -> reference.nodeId() != null)
						.forEach(reference -> walk.flow(reference.nodeId(), node.id()));
			}
		}
		// A parent outside the nodes gets no held entry, so its children stay reachable only along
		// their own flows.
		nodes.values().stream().filter(node -> node.parentId() != null && nodes.containsKey(node.parentId()))
				.forEach(node -> walk.held.computeIfAbsent(node.parentId(), id -> new ArrayList<>()).add(node.id()));
		return walk;
	}

	/// Records that the fact flows from [from] into [to]; a flow with an endpoint outside [nodes] is dropped.
	private void flow(final String from, final String to) {
		if (!nodes.containsKey(from) || !nodes.containsKey(to)) {
			return;
		}
		downstream.computeIfAbsent(from, id -> new ArrayList<>()).add(to);
		upstream.computeIfAbsent(to, id -> new ArrayList<>()).add(from);
		// Only nodes some flow touches count as linked.
		flowing.add(from);
		flowing.add(to);
	}

	/// Every node reachable from [starts] in the chosen direction.
	///
	/// A start, or a node reached along a flow, also leads to what it holds. A node reached only as the parent of a
	/// reached node is kept and walked along its flows, but its other children are not brought in through it.
	Set<String> reach(final Collection<String> starts, final boolean downstream) {
		final var next = downstream ? this.downstream : upstream;
		final var reached = new HashSet<String>();
		// Nodes whose held children have already been queued.
		final var expanded = new HashSet<String>();
		final var queue = new ArrayDeque<Step>();
		// Starts that are not among the nodes are ignored, so an empty or unknown start set
		// reaches nothing.
		starts.stream().filter(nodes::containsKey).forEach(start -> visit(start, true, reached, expanded, queue));
		while (!queue.isEmpty()) {
			final var step = queue.poll();
			if (step.withHeld()) {
				held.getOrDefault(step.id(), List.of()).forEach(child -> visit(child, true, reached, expanded, queue));
			}
			next.getOrDefault(step.id(), List.of()).forEach(other -> visit(other, true, reached, expanded, queue));
			// Never null: only ids among the nodes are visited, because starts are filtered, flows
			// and held are built between known nodes, and the parent is checked.
			final var parentId = nodes.get(step.id()).parentId();
			if (parentId != null && nodes.containsKey(parentId)) {
				// Visiting the parent without its held children keeps the walk from spreading
				// through the parent to its siblings.
				visit(parentId, false, reached, expanded, queue);
			}
		}
		return reached;
	}

	/// Marks the node reached and queues it when it is new, or when it is visited with its held children for the
	/// first time.
	private static void visit(final String id, final boolean withHeld, final Set<String> reached,
			final Set<String> expanded, final ArrayDeque<Step> queue) {
		final var isNew = reached.add(id);
		// A node first reached as a parent and later along a flow is queued a second time, now
		// with its children. Each node is queued at most twice.
		if (withHeld && expanded.add(id)) {
			queue.add(new Step(id, true));
		} else if (isNew) {
			queue.add(new Step(id, false));
		}
	}

	/// Whether any fact flows to or from the node here, or anywhere under what it holds.
	boolean isLinked(final String id) {
		return isLinked(id, new HashSet<>());
	}

	private boolean isLinked(final String id, final Set<String> seen) {
		if (!seen.add(id)) {
			return false;
		}
		if (flowing.contains(id)) {
			return true;
		}
		// Recurses through held children, so a node counts as linked when any descendant is in
		// flowing.
		return held.getOrDefault(id, List.of()).stream().anyMatch(child -> isLinked(child, seen));
	}

	/// The node's ancestors among the nodes, nearest first; empty when it has none. Stops at a repeated ancestor.
	List<String> holders(final String id) {
		final var holders = new ArrayList<String>();
		var parentId = nodes.get(id) == null ? null : nodes.get(id).parentId();
		// The contains check stops a parent chain that loops back on itself.
		while (parentId != null && nodes.containsKey(parentId) && !holders.contains(parentId)) {
			holders.add(parentId);
			parentId = nodes.get(parentId).parentId();
		}
		return holders;
	}

	private record Step(String id, boolean withHeld) {
	}

}
