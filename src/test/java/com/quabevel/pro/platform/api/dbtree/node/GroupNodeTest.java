/*
 * Builds TABLES group nodes with EvalContext instances that differ only in view preferences and in
 * the path of the node being refreshed, then checks what build returns. With both hiding
 * preferences on, an empty group disappears and an unnecessary group is replaced by its children.
 * The refreshed node itself is kept, and default preferences keep every group.
 */
package com.quabevel.pro.platform.api.dbtree.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GroupNodeTest {
    /**
     * Path of the TABLES group itself; passed as the context's path, it marks that group as the
     * node being refreshed.
     */
    private static final TreePath TABLES_PATH = new TreePath(List.of()).append(EntityCategory.TABLES);

    @Test
    void theHidingPreferencesDropEmptyGroupsAndFlattenUnnecessaryOnesButNotTheRefreshedNode() {
        var hideAll = ViewBuilderPreferences.builder().hideEmptyCategories(true).hideUnnecessaryCategories(true).build();

        // An empty group with the root as the refreshed path builds to nothing.
        assertEquals(0, GroupNode.refreshableWithCount(EntityCategory.TABLES, TABLES_PATH)
                .build(context(hideAll, new TreePath(List.of()))).size());
        // The same empty group is kept as one node when it is the node being refreshed.
        assertEquals(1, GroupNode.refreshableWithCount(EntityCategory.TABLES, TABLES_PATH)
                .build(context(hideAll, TABLES_PATH)).size());
        // The unnecessary group with children a and b flattens, and those two nodes are returned
        // in its place.
        var flattened = GroupNode.refreshableExpandedByDefaultUnnecessaryWithCount(EntityCategory.TABLES, TABLES_PATH)
                .add(KeyValueNode.key("a"), KeyValueNode.key("b"))
                .build(context(hideAll, new TreePath(List.of())));
        assertEquals(List.of("a", "b"), flattened.stream().map(node -> node.getValue().getLabel()).toList());
        // With default preferences the group stays, and its count is its one child.
        var shown = GroupNode.refreshableExpandedByDefaultUnnecessaryWithCount(EntityCategory.TABLES, TABLES_PATH)
                .add(KeyValueNode.key("a"))
                .build(context(ViewBuilderPreferences.builder().build(), new TreePath(List.of())));
        // Count 1 here is the number of children added, the single node a.
        assertEquals(1, shown.getFirst().getValue().getCount());
    }

    private static EvalContext<Object, Object, Object> context(ViewBuilderPreferences preferences, TreePath treePath) {
        // Identity normalizer; the one mapper serves both the tree view and the context.
        var mapper = new TreeNodeIdMapper(name -> name);
        var tagManager = new BaseDbTreeTagManager(false, new DbTreeNodeActionManager(), Set.of(), List.of(), List.of());
        // The last argument is the path of the node being refreshed, which decides whether a group
        // may be hidden.
        return new EvalContext<>(null, null, new DbObjectsTreeView(mapper), DbTreeType.BROWSER, mapper, tagManager,
                null, preferences, null, false, treePath);
    }
}
