/*
 * Runs the whole search in the constructor and keeps only the first cycle found; later calls just
 * read it. Each node is marked as on the current path or done, and meeting a node that is still on
 * the path closes a cycle.
 */
package com.quabevel.pro.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds one cycle of a graph, if it has any, by depth-first search.
 */
public class DigraphCycleDetector<T> {
    private enum State { ON_PATH, DONE }

    private final Map<T, Set<T>> successors;
    /**
     * A node absent from this map is unvisited; DONE nodes were fully explored and cannot lead
     * back to the current path.
     */
    private final Map<T, State> states = new HashMap<>();
    private final List<T> path = new ArrayList<>();
    private List<T> cycle = List.of();

    public DigraphCycleDetector(Digraph<T> digraph) {
        this.successors = digraph.neighbors();
        for (T node : successors.keySet()) {
            if (!states.containsKey(node) && search(node)) {
                break;
            }
        }
    }

    public boolean hasCycle() {
        return !cycle.isEmpty();
    }

    /**
     * The nodes along the cycle in edge order, ending with the first one again: a -> b -> a gives
     * [a, b, a], and a node calling itself gives [a, a]. Empty when there is no cycle.
     */
    public List<T> cycle() {
        return cycle;
    }

    private boolean search(T node) {
        states.put(node, State.ON_PATH);
        path.add(node);
        for (T next : successors.get(node)) {
            State state = states.get(next);
            if (state == State.ON_PATH) {
                // Example: with a -> b -> c -> b, the path is [a, b, c] when b is met again, so
                // the cycle is [b, c, b].
                List<T> found = new ArrayList<>(path.subList(path.indexOf(next), path.size()));
                found.add(next);
                cycle = List.copyOf(found);
                return true;
            }
            // Recursion depth grows with the longest path explored.
            if (state == null && search(next)) {
                return true;
            }
        }
        path.remove(path.size() - 1);
        states.put(node, State.DONE);
        return false;
    }
}
