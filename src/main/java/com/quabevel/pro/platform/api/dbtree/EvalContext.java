/*
 * Carries the inputs of one tree evaluation at a tree path, with Lombok generating a getter for
 * every field. All fields are fixed at construction except the focused node id, which starts as
 * null and may be set afterwards.
 */
package com.quabevel.pro.platform.api.dbtree;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * What building the nodes at one tree path works with. An empty tree path builds the tree from its
 * root; {@code refresh} tells a requested reload apart from a first load.
 */
@Getter
public class EvalContext<P, R, E> {
    private final P platformInstance;
    private final R reader;
    private final DbObjectsTreeView tree;
    private final DbTreeType dbTreeType;
    private final TreeNodeIdMapper nodeIdMapper;
    private final BaseDbTreeTagManager tagManager;
    private final E extraTextGenerator;
    private final ViewBuilderPreferences preferences;
    private final ConnectionContext connectionContext;
    private final boolean refresh;
    private final TreePath treePath;
    /**
     * Null until setFocusedNodeId is called; the generated getter returns the boxed value, so
     * readers must expect null.
     */
    @Nullable
    private Long focusedNodeId;

    /**
     * Stores every argument as given and checks none of them for null.
     */
    public EvalContext(P platformInstance, R reader, DbObjectsTreeView tree, DbTreeType dbTreeType,
            TreeNodeIdMapper nodeIdMapper, BaseDbTreeTagManager tagManager, E extraTextGenerator,
            ViewBuilderPreferences preferences, ConnectionContext connectionContext, boolean refresh, TreePath treePath) {
        this.platformInstance = platformInstance;
        this.reader = reader;
        this.tree = tree;
        this.dbTreeType = dbTreeType;
        this.nodeIdMapper = nodeIdMapper;
        this.tagManager = tagManager;
        this.extraTextGenerator = extraTextGenerator;
        this.preferences = preferences;
        this.connectionContext = connectionContext;
        this.refresh = refresh;
        this.treePath = treePath;
    }

    /**
     * Takes a primitive long, so once set the id can be replaced but never cleared back to null.
     */
    public void setFocusedNodeId(long focusedNodeId) {
        this.focusedNodeId = focusedNodeId;
    }
}
