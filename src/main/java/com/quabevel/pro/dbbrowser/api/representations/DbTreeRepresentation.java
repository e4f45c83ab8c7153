/*
 * Immutable pair of the root node and the node to focus, or null when no node is focused.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import javax.annotation.Nullable;

import lombok.Value;

/** A connection's database tree as first shown: a root node holding the top-level nodes. */
@Value
public class DbTreeRepresentation {
    DbTreeNodeRepresentation tree;
    @Nullable
    Long focusedNodeId;
}
