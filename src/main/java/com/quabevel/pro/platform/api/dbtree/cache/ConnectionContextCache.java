/*
 * Holds one TreeNodeIdMapper per tree type, all using the unquote function given at construction,
 * so node ids outlive one request. A build takes a fresh mapper from createNodeIdMapper and stores
 * it with setNodeIdMapper, which replaces the previous mapper.
 */
package com.quabevel.pro.platform.api.dbtree.cache;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * What a connection keeps between requests: the node id mapper of each of its trees.
 */
public class ConnectionContextCache {
    private final UnaryOperator<String> unquote;
    /**
     * ConcurrentHashMap.computeIfAbsent is atomic, so parallel calls to getNodeIdMapper for one
     * type create at most one mapper.
     */
    private final Map<DbTreeType, TreeNodeIdMapper> nodeIdMappers = new ConcurrentHashMap<>();

    public ConnectionContextCache(UnaryOperator<String> unquote) {
        this.unquote = unquote;
    }

    public TreeNodeIdMapper createNodeIdMapper() {
        return new TreeNodeIdMapper(unquote);
    }

    /**
     * The mapper of the last tree built for the type; an empty one when none was built yet.
     */
    public TreeNodeIdMapper getNodeIdMapper(DbTreeType type) {
        return nodeIdMappers.computeIfAbsent(type, ignored -> createNodeIdMapper());
    }

    public void setNodeIdMapper(DbTreeType type, TreeNodeIdMapper nodeIdMapper) {
        nodeIdMappers.put(type, nodeIdMapper);
    }
}
