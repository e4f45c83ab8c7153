package com.quabevel.pro.platform.commonapi.tree;

import java.util.List;

/**
 * A forest of {@link TreeNodeView}s.
 */
public record TreeView<T, ID>(List<TreeNodeView<T, ID>> roots) {
}
