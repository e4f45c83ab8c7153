package com.quabevel.core.lineage.api;

import java.util.List;

/**
 * The lineage the view draws, composed from every domain that holds a piece of it.
 *
 * @param regions the regions, each with its display state
 * @param nodes   the nodes of every region
 * @param edges   the edges between the nodes
 * @param roots   the ids of the nodes the seeds resolved to
 * @param notices what did not fully resolve
 */
public record UnifiedLineageRepresentation(List<LineageRegion> regions, List<LineageNode> nodes, List<LineageEdge> edges,
                                           List<String> roots, List<LineageNotice> notices) {
}
