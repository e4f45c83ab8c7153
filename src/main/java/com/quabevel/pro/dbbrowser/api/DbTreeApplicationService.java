package com.quabevel.pro.dbbrowser.api;

import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeRepresentation;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

import javax.annotation.Nullable;

/** Browsing the objects of a stored connection as a tree. */
public interface DbTreeApplicationService {

    /**
     * Builds the tree anew; node ids of an earlier tree of this type no longer hold. With a session id
     * (blank for none), that editor session's preference overrides apply to the tree's groups.
     */
    DbTreeRepresentation getDbTree(String connectionId, DbTreeType type, String sessionId);

    /**
     * Loads a node of the last tree of this type with its children; null when its object no longer exists.
     * A lazy refresh is the first expansion of the node rather than a reload.
     */
    @Nullable
    DbTreeNodeRepresentation refreshCatalog(String connectionId, DbTreeType type, long nodeId, boolean lazyRefresh);
}
