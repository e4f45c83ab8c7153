/*
 * Holds one tree node's id, its value and a mutable child list that builders fill after
 * construction. Lombok generates the getters.
 */
package com.quabevel.pro.platform.commonapi.tree;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A node of a tree: its id, its value and its children in display order.
 */
@Getter
public class TreeNodeView<T, ID> {
    private final ID id;
    private final T value;
    private final List<TreeNodeView<T, ID>> children = new ArrayList<>();

    public TreeNodeView(ID id, T value) {
        this.id = id;
        this.value = value;
    }
}
