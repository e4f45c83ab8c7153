/*
 * Builds a forest of TreeNodeView nodes from IdInfo values, using a stack of open parents. Each
 * value added becomes a child of the innermost open parent, or a root when no parent is open.
 * Calls must be balanced: every startParent needs a finishParent for the same value before build.
 * build checks that the stack is empty and then freezes the root list.
 */
package com.quabevel.pro.platform.commonapi.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * Builds a {@link TreeView} top-down: startParent opens a node that later calls add children to, and
 * finishParent closes it again.
 */
public class IdInfoTreeBuilder<T extends IdInfo<ID>, ID> {
    /**
     * The top-level nodes. build copies them into an unmodifiable list.
     */
    private final List<TreeNodeView<T, ID>> roots = new ArrayList<>();
    /**
     * A stack of the parents whose children are still being added. The top of the stack is the
     * innermost parent.
     */
    private final Deque<TreeNodeView<T, ID>> openParents = new ArrayDeque<>();

    public IdInfoTreeBuilder<T, ID> startParent(T parent) {
        openParents.push(add(parent));
        return this;
    }

    public IdInfoTreeBuilder<T, ID> finishParent(T parent) {
        // The named parent must be the innermost open one, so a misplaced finishParent fails early.
        if (openParents.isEmpty() || !Objects.equals(openParents.peek().getValue(), parent)) {
            throw new IllegalStateException("finishParent(" + parent + ") does not close the open parent");
        }
        openParents.pop();
        return this;
    }

    @SafeVarargs
    public final IdInfoTreeBuilder<T, ID> addChildren(T... children) {
        for (T child : children) {
            add(child);
        }
        return this;
    }

    @SafeVarargs
    public final IdInfoTreeBuilder<T, ID> addParentWithChildren(T parent, T... children) {
        startParent(parent);
        addChildren(children);
        return finishParent(parent);
    }

    public TreeView<T, ID> build() {
        if (!openParents.isEmpty()) {
            throw new IllegalStateException("Parent " + openParents.peek().getValue() + " is not finished");
        }
        return new TreeView<>(List.copyOf(roots));
    }

    /**
     * The node takes its id from the value itself. For example, with a open, adding b puts b under
     * a; with no parent open, b becomes a root.
     */
    private TreeNodeView<T, ID> add(T value) {
        var node = new TreeNodeView<T, ID>(value.getId(), value);
        (openParents.isEmpty() ? roots : openParents.peek().getChildren()).add(node);
        return node;
    }
}
