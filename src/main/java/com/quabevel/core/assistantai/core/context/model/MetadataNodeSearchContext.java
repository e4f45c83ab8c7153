package com.quabevel.core.assistantai.core.context.model;

import com.quabevel.core.assistantai.core.filter.FilterEntryDescriptor;

import javax.annotation.Nullable;

/**
 * Where a node's subtree is read from: the connection, the node's level below the connection list
 * (the connection itself is level 1), the tree node to expand (null for the connection's top) and
 * the applied filter entry that limits what is shown (null for no limit).
 */
public record MetadataNodeSearchContext(int level, String connectionId, @Nullable Long treeNodeId,
                                        @Nullable FilterEntryDescriptor filterEntry) {
}
