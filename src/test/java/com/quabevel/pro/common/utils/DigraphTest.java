/*
 * Exercises Digraph, built from add(from, to) edges and add(node) for a node without edges,
 * through its flatten and filterDisconnected copies and DigraphCycleDetector. Each test builds a
 * small graph and compares the resulting nodes, neighbor sets or cycle path.
 */
package com.quabevel.pro.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DigraphTest {

    @Test
    void flattenLinksAroundRemovedNodesThroughChains() {
        Digraph<String> graph = new Digraph<>();
        graph.add("a", "macro1");
        graph.add("macro1", "macro2");
        graph.add("macro2", "b");
        graph.add("a", "c");
        graph.add("macro1", "d");
        // A node without edges, which must survive flattening with an empty neighbor set.
        graph.add("lonely");

        // Drops the nodes that match and links their predecessors straight to their successors,
        // even through chains: a→macro1→macro2→b becomes a→b, and macro1→d becomes a→d.
        Digraph<String> flat = graph.flatten(node -> node.startsWith("macro"));

        // Every kept node appears in neighbors, even with no outgoing edges, as an empty set.
        assertEquals(Map.of("a", Set.of("b", "c", "d"), "b", Set.of(), "c", Set.of(), "d", Set.of(), "lonely", Set.of()),
                flat.neighbors());
    }

    @Test
    void filterDisconnectedKeepsWhatIsUpstreamOrDownstreamOfTheMatches() {
        Digraph<String> graph = new Digraph<>();
        graph.add("consumer", "target");
        graph.add("target", "source");
        graph.add("source", "raw");
        graph.add("sibling", "source");
        graph.add("other", "unrelated");

        // Keeps the matches, everything that reaches them (consumer) and everything they reach
        // (source, raw).
        Digraph<String> kept = graph.filterDisconnected("target"::equals);

        // sibling points into source but neither reaches nor is reached by target, so it goes, as
        // do other and unrelated.
        assertEquals(Set.of("consumer", "target", "source", "raw"), kept.nodes());
        // Edges among kept nodes are preserved.
        assertEquals(Set.of("source"), kept.neighbors().get("target"));
    }

    @Test
    void cycleDetectorReportsTheCycleInEdgeOrder() {
        Digraph<String> graph = new Digraph<>();
        graph.add("start", "a");
        graph.add("a", "b");
        graph.add("b", "c");
        graph.add("c", "a");
        DigraphCycleDetector<String> detector = new DigraphCycleDetector<>(graph);
        assertTrue(detector.hasCycle());
        // The cycle follows edge order and ends on its first node again; start leads into it but
        // is not part of it.
        assertEquals(List.of("a", "b", "c", "a"), detector.cycle());

        Digraph<String> self = new Digraph<>();
        self.add("a", "a");
        // A self-loop is reported as the node twice.
        assertEquals(List.of("a", "a"), new DigraphCycleDetector<>(self).cycle());

        // A diamond reaches one node twice without a cycle.
        Digraph<String> diamond = new Digraph<>();
        diamond.add("top", "left");
        diamond.add("top", "right");
        diamond.add("left", "bottom");
        diamond.add("right", "bottom");
        // bottom is reached by two paths, which must not count as a cycle.
        assertFalse(new DigraphCycleDetector<>(diamond).hasCycle());
    }
}
