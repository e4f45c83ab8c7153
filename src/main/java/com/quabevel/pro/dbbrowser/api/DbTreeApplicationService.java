package com.quabevel.pro.dbbrowser.api;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.GeneratedScriptRepresentation;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

import java.util.List;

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

    /**
     * Loads the browser tree down to the object the names give, outermost first (a database, then a table),
     * and focuses it; the tree is the one of the last {@link #getDbTree} call, built first if there is none.
     */
    DbTreeRepresentation navigateToObject(String connectionId, List<String> names);

    /**
     * Runs a drop-down command of the connection's platform (such as get_databases) with the values the
     * connection form holds now; a stored connection's secured values are used where the form leaves them out.
     */
    Object executeCommand(DatabaseConnectionInfoRepresentation connectionForm, String commandKey);

    /**
     * The scripts of a tree command (select, insert, update, delete, drop, rename or ddl under
     * "db-browser.tree.", or a command of the platform's own) for nodes of the last browser tree.
     */
    List<GeneratedScriptRepresentation> generateScripts(String connectionId, List<Long> nodeIds, String command);

    /** Starts indexing, in the background, the database the connection selects. */
    void indexConnection(String connectionId);
}
