/*
 * Assigns numeric ids to tree nodes from one counter. A node with a tree path gets a stable id
 * keyed by a normalized form of that path; any other node gets a fresh id each time. Paths are
 * remembered by id so a refresh can turn an id back into a path, and path-less groups are stored
 * whole so they can be served again by id. Every public method is synchronized on the mapper, so
 * the counter and the three maps change together.
 */
package com.quabevel.pro.platform.api.dbtree.cache.nodeid;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathComponent;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Gives the nodes of one tree their ids. A node with a tree path keeps its id for as long as the
 * mapper lives, so a client can refresh it by id; names are compared unquoted, so the quoted and
 * the plain form of a name reach the same node.
 */
public class TreeNodeIdMapper {
    private final UnaryOperator<String> unquote;
    /**
     * Keyed by the lists from key(TreePath), not by TreePath itself, so paths that differ only in
     * name quoting share one id.
     */
    private final Map<List<Object>, Long> idByKey = new HashMap<>();
    private final Map<Long, TreePath> treePathById = new HashMap<>();
    // Groups without a tree path of their own (the server group, property groups), as last built: a client
    // opens them by id like any node it was shown.
    private final Map<Long, SpecTreeViewNode> groupWithoutPathById = new HashMap<>();
    /**
     * Last id handed out, shared by path ids and fresh ids so the two never collide within one
     * mapper; it starts at 0, so the first id is 1.
     */
    private long lastId;

    public TreeNodeIdMapper(UnaryOperator<String> unquote) {
        this.unquote = unquote;
    }

    public synchronized long getOrCreateId(TreePath treePath) {
        // The counter advances only for a new key: the first path gets 1, and asking again for the
        // same path returns 1 with lastId unchanged.
        return idByKey.computeIfAbsent(key(treePath), key -> {
            long id = ++lastId;
            treePathById.put(id, treePath);
            return id;
        });
    }

    /**
     * An id for a node that cannot be refreshed on its own, such as a key-value node.
     */
    public synchronized long createId() {
        // These ids never enter treePathById, so getTreePathOrThrow throws for them.
        return ++lastId;
    }

    public synchronized void keepGroupWithoutPath(SpecTreeViewNode node) {
        // A group kept earlier under the same id is replaced.
        groupWithoutPathById.put(node.getId(), node);
    }

    public synchronized Optional<SpecTreeViewNode> getGroupWithoutPath(long nodeId) {
        return Optional.ofNullable(groupWithoutPathById.get(nodeId));
    }

    public synchronized boolean contains(TreePath treePath) {
        return idByKey.containsKey(key(treePath));
    }

    public synchronized boolean isEmpty() {
        return idByKey.isEmpty();
    }

    public synchronized TreePath getTreePathOrThrow(long nodeId) {
        TreePath treePath = treePathById.get(nodeId);
        if (treePath == null) {
            throw new QuabevelRuntimeException("Unknown tree node " + nodeId);
        }
        return treePath;
    }

    private List<Object> key(TreePath treePath) {
        return treePath.components.stream().map(this::key).toList();
    }

    private Object key(TreePathComponent component) {
        if (component instanceof TreePathFqnComponent fqnComponent) {
            // A tree path held as the extra object is reduced to its own key, so its names are
            // unquoted too; any other extra compares by String.valueOf, so a null extra becomes
            // the text "null".
            Object extraObject = fqnComponent.getExtraObject() instanceof TreePath extraPath
                    ? key(extraPath) : fqnComponent.getExtraObject();
            return List.of(fqnComponent.getCategory(), unquote.apply(fqnComponent.getObjectName().getName()),
                    String.valueOf(extraObject));
        }
        // A category-group level is keyed by its category alone.
        return component.getCategory();
    }
}
