/*
 * Stores a dependency graph as a map from each node to its successors, both kept in insertion
 * order. Building uses add; map, filter, flatten and filterDisconnected return new graphs and
 * never change this one.
 */
package com.quabevel.pro.common.utils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A directed graph whose nodes keep the order they were added in. An edge a -> b reads "a depends
 * on b", for example a code block calling another.
 */
public class Digraph<T> {
    /**
     * Every node named in any successor set is also a key here; add(from, to) keeps this true by
     * adding the target first, and flatten relies on it when looking up successors.
     */
    private final Map<T, Set<T>> successors = new LinkedHashMap<>();

    public void add(T node) {
        successors.computeIfAbsent(node, n -> new LinkedHashSet<>());
    }

    /**
     * Adds the edge and both of its ends.
     */
    public void add(T from, T to) {
        // The target is added before the source, so on an empty graph add(a, b) yields the node
        // order [b, a].
        add(to);
        successors.computeIfAbsent(from, n -> new LinkedHashSet<>()).add(to);
    }

    public Set<T> nodes() {
        return Collections.unmodifiableSet(successors.keySet());
    }

    /**
     * Every node with the nodes its edges lead to; a node without edges maps to an empty set.
     */
    public Map<T, Set<T>> neighbors() {
        return Collections.unmodifiableMap(successors);
    }

    /**
     * The graph over the mapped nodes. Nodes that map to the same value become one node.
     */
    public <R> Digraph<R> map(Function<? super T, ? extends R> mapper) {
        Digraph<R> result = new Digraph<>();
        successors.forEach((from, tos) -> {
            // The mapper runs once per node and again for each edge end, so it must give the same
            // result for the same node. Example: a -> b, with both mapping to x, gives a self-edge
            // x -> x.
            R mappedFrom = mapper.apply(from);
            result.add(mappedFrom);
            tos.forEach(to -> result.add(mappedFrom, mapper.apply(to)));
        });
        return result;
    }

    /**
     * The subgraph of the nodes that pass; edges to or from the other nodes are dropped.
     */
    public Digraph<T> filter(Predicate<? super T> keep) {
        Digraph<T> result = new Digraph<>();
        successors.forEach((from, tos) -> {
            if (keep.test(from)) {
                result.add(from);
                tos.stream().filter(keep).forEach(to -> result.add(from, to));
            }
        });
        return result;
    }

    /**
     * Removes the nodes that match and links what led to them directly to what they led to, so
     * a -> m -> b becomes a -> b when m matches, through any chain of matching nodes.
     */
    public Digraph<T> flatten(Predicate<? super T> remove) {
        Digraph<T> result = new Digraph<>();
        for (T from : successors.keySet()) {
            if (remove.test(from)) {
                continue;
            }
            result.add(from);
            // A visited set per source stops loops among removed nodes and duplicate edges.
            // Example: a -> m -> a, with m removed, gives the self-edge a -> a.
            Set<T> seen = new HashSet<>();
            Deque<T> pending = new ArrayDeque<>(successors.get(from));
            while (!pending.isEmpty()) {
                T next = pending.pop();
                if (!seen.add(next)) {
                    continue;
                }
                if (remove.test(next)) {
                    // A removed node hands its successors on for further search instead of
                    // becoming an edge.
                    pending.addAll(successors.get(next));
                } else {
                    result.add(from, next);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the nodes that pass and every node connected to one of them, upstream or downstream:
     * what they depend on, directly or not, and what depends on them. The rest is dropped.
     */
    public Digraph<T> filterDisconnected(Predicate<? super T> seed) {
        Map<T, Set<T>> predecessors = new LinkedHashMap<>();
        // Reverse edges, so the same reachability search can walk upstream.
        successors.forEach((from, tos) -> tos.forEach(to -> predecessors.computeIfAbsent(to, n -> new LinkedHashSet<>()).add(from)));

        Set<T> seeds = new LinkedHashSet<>();
        successors.keySet().stream().filter(seed).forEach(seeds::add);
        // The seeds start in the kept set because reachable leaves out its start nodes unless a
        // cycle leads back to them.
        Set<T> kept = new HashSet<>(seeds);
        kept.addAll(reachable(seeds, successors));
        kept.addAll(reachable(seeds, predecessors));
        // Siblings are not kept: with s -> b and c -> b, seeding s keeps s and b but drops c,
        // which neither reaches s nor is reached from it.
        return filter(kept::contains);
    }

    private static <T> Set<T> reachable(Set<T> start, Map<T, Set<T>> edges) {
        Set<T> reached = new HashSet<>();
        Deque<T> pending = new ArrayDeque<>(start);
        while (!pending.isEmpty()) {
            for (T next : edges.getOrDefault(pending.pop(), Set.of())) {
                if (reached.add(next)) {
                    pending.push(next);
                }
            }
        }
        return reached;
    }
}
