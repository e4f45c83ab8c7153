package com.quabevel.core.lineage.core;

import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.core.lineage.api.LineageEdge;
import com.quabevel.core.lineage.api.LineageNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Trims a frontier's nodes to the ones the roots reach, in either direction, along the
 * edges of the canvas and the frontier.
 */
final class FrontierReach {

  private FrontierReach() {
  }

  /**
   * The frontier without the linked rows the roots do not reach, and without the rows held
   * by those. Rows already on the canvas are always kept.
   */
  static LineageDomain.Frontier of(
      LineageDomain.Frontier frontier,
      Collection<LineageNode> canvasNodes,
      Collection<LineageEdge> canvasEdges,
      Collection<String> roots) {
    // With no roots there is nothing to walk from, so the frontier passes unchanged.
    if (roots.isEmpty()) {
      return frontier;
    }
    var known = new LinkedHashMap<String, LineageNode>();
    canvasNodes.forEach(node -> known.put(node.id(), node));
    // Frontier rows the canvas does not hold yet join the walk; canvas rows take precedence.
    frontier.nodes().forEach(node -> known.putIfAbsent(node.id(), node));
    var allEdges = new ArrayList<>(canvasEdges);
    allEdges.addAll(frontier.edges());
    var walk = LineageWalk.of(known, allEdges, true);

    var onARouteToTheSeed = new HashSet<String>();
    // Rows reached from the roots in both directions.
    onARouteToTheSeed.addAll(walk.reach(roots, true));
    onARouteToTheSeed.addAll(walk.reach(roots, false));
    var onTheCanvas = new HashSet<String>();
    canvasNodes.forEach(node -> onTheCanvas.add(node.id()));

    var unreachable = new HashSet<String>();
    // A row is dropped in this pass only when the walk reports it linked; other unreached rows are
    // judged by their holders in the next pass.
    frontier.nodes().stream()
        .filter(row -> !onTheCanvas.contains(row.id()) && !onARouteToTheSeed.contains(row.id()))
        .filter(row -> walk.isLinked(row.id()))
        .forEach(row -> unreachable.add(row.id()));
    // Unreached rows held by a dropped row go with it.
    frontier.nodes().stream()
        .filter(row -> !onTheCanvas.contains(row.id()) && !onARouteToTheSeed.contains(row.id()))
        .filter(row -> walk.holders(row.id()).stream().anyMatch(unreachable::contains))
        .forEach(row -> unreachable.add(row.id()));
    // Returns the same frontier object when nothing is dropped.
    if (unreachable.isEmpty()) {
      return frontier;
    }
    return without(frontier, unreachable, canvasNodes);
  }

  private static LineageDomain.Frontier without(
      LineageDomain.Frontier frontier, Set<String> unreachable, Collection<LineageNode> canvasNodes) {
    var kept = frontier.nodes().stream().filter(node -> !unreachable.contains(node.id())).toList();
    var keptRegions = new HashSet<String>();
    canvasNodes.forEach(node -> keptRegions.add(node.regionId()));
    kept.forEach(node -> keptRegions.add(node.regionId()));
    // A region the frontier put rows in stays only while one of its rows does; regions
    // without frontier rows pass through.
    var contributing = new HashSet<String>();
    // Regions are taken from every frontier row, dropped ones included. A region whose frontier
    // rows were all dropped and that holds no canvas row disappears; a region the frontier lists
    // without rows stays.
    frontier.nodes().forEach(node -> contributing.add(node.regionId()));
    return new LineageDomain.Frontier(
        frontier.regions().stream()
            .filter(region -> keptRegions.contains(region.id()) || !contributing.contains(region.id()))
            .toList(),
        kept,
        frontier.edges().stream().filter(edge -> !unreachable.contains(edge.from()) && !unreachable.contains(edge.to())).toList(),
        frontier.notices());
  }
}
