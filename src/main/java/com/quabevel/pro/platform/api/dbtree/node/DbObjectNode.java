/*
 * Collects the display settings of one database object and, in build, turns them into a single
 * SpecTreeViewNode with its children built below it. The static factories fix the combinations in
 * use: lazy or loaded, refreshable or not, and with text, extra text and tag overrides. Children
 * must be added before build. build then asks the context's tag manager for tag ids and takes the
 * node id from the mapper by tree path. When the node is marked as focused, it reports that id to
 * the context.
 */
package com.quabevel.pro.platform.api.dbtree.node;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.LazyStatus;
import com.quabevel.pro.platform.api.dbtree.treeview.RefreshableStatus;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;

/**
 * The node of a database object. It carries the tag of its category (or the given category tag,
 * for example a key column's icon) and the tags of its extra action groups.
 */
public final class DbObjectNode implements NodeBuilder {
    private final DbObject dbObject;
    private final TreePath treePath;
    @Nullable
    private final String text;
    @Nullable
    private final String extraText;
    @Nullable
    private final String tooltip;
    @Nullable
    private final Tag categoryTag;
    /**
     * Keys of extra tags, looked up after the category tag; never null after construction.
     */
    private final List<Object> extraTagKeys;
    private final LazyStatus lazy;
    private final RefreshableStatus refreshable;
    private final boolean expandedByDefault;
    private final boolean sqlFqn;
    private final boolean canNavigate;
    /**
     * Built in insertion order under this node; each child may contribute zero, one or several
     * nodes.
     */
    private final List<NodeBuilder> children = new ArrayList<>();
    /**
     * When set, build records this node's id as the context's focused node id.
     */
    private boolean focused;

    @Builder
    private DbObjectNode(DbObject dbObject, TreePath treePath, @Nullable String text, @Nullable String extraText,
            @Nullable String tooltip, @Nullable Tag categoryTag, @Nullable List<Object> extraTagKeys,
            @Nullable LazyStatus lazy, @Nullable RefreshableStatus refreshable, boolean expandedByDefault, boolean sqlFqn,
            boolean canNavigate) {
        this.dbObject = dbObject;
        this.treePath = treePath;
        this.text = text;
        this.extraText = extraText;
        this.tooltip = tooltip;
        this.categoryTag = categoryTag;
        // A null list becomes empty, so build can iterate without a check.
        this.extraTagKeys = extraTagKeys == null ? List.of() : extraTagKeys;
        // Omitted statuses default to a loaded, non-refreshable node, which is what the
        // withExtraText factories produce.
        this.lazy = lazy == null ? LazyStatus.LOADED : lazy;
        this.refreshable = refreshable == null ? RefreshableStatus.NOT_REFRESHABLE : refreshable;
        this.expandedByDefault = expandedByDefault;
        this.sqlFqn = sqlFqn;
        this.canNavigate = canNavigate;
    }

    /**
     * A node whose children are loaded when it is expanded.
     */
    public static DbObjectNode lazy(DbObject dbObject, TreePath treePath) {
        // Lazy nodes made here are always marked refreshable as well.
        return builder().dbObject(dbObject).treePath(treePath).lazy(LazyStatus.LAZY)
                .refreshable(RefreshableStatus.REFRESHABLE).build();
    }

    public static DbObjectNode lazyWithSqlFqn(DbObject dbObject, TreePath treePath) {
        return builder().dbObject(dbObject).treePath(treePath).lazy(LazyStatus.LAZY)
                .refreshable(RefreshableStatus.REFRESHABLE).sqlFqn(true).build();
    }

    /**
     * A loaded node, its children added by the caller.
     */
    public static DbObjectNode refreshable(DbObject dbObject, TreePath treePath) {
        return builder().dbObject(dbObject).treePath(treePath).refreshable(RefreshableStatus.REFRESHABLE).build();
    }

    public static DbObjectNode refreshableExpandedByDefault(DbObject dbObject, TreePath treePath) {
        return builder().dbObject(dbObject).treePath(treePath).refreshable(RefreshableStatus.REFRESHABLE)
                .expandedByDefault(true).build();
    }

    public static DbObjectNode refreshableWithSqlFqn(DbObject dbObject, TreePath treePath) {
        return builder().dbObject(dbObject).treePath(treePath).refreshable(RefreshableStatus.REFRESHABLE)
                .sqlFqn(true).build();
    }

    public static DbObjectNode withExtraText(DbObject dbObject, String extraText, TreePath treePath) {
        return builder().dbObject(dbObject).extraText(extraText).treePath(treePath).build();
    }

    public static DbObjectNode withExtraTextAndCategoryTag(DbObject dbObject, String extraText, Tag categoryTag,
            TreePath treePath) {
        // Delegates with null text, so the label is the object's name.
        return withTextAndExtraTextAndCategoryTag(dbObject, null, extraText, categoryTag, treePath);
    }

    /**
     * A leaf with the tags of its extra action groups, such as a column that can be dropped.
     */
    public static DbObjectNode withExtraTextAndCategoryTagAndExtraTagKeys(DbObject dbObject, String extraText,
            Tag categoryTag, @Nullable List<Object> extraTagKeys, TreePath treePath) {
        // A null key list gives no extra tags.
        return builder().dbObject(dbObject).extraText(extraText).categoryTag(categoryTag).extraTagKeys(extraTagKeys)
                .treePath(treePath).build();
    }

    /**
     * A leaf shown with {@code text} instead of the object's name when text is not null.
     */
    public static DbObjectNode withTextAndExtraTextAndCategoryTag(DbObject dbObject, @Nullable String text,
            String extraText, Tag categoryTag, TreePath treePath) {
        return builder().dbObject(dbObject).text(text).extraText(extraText).categoryTag(categoryTag).treePath(treePath)
                .build();
    }

    /**
     * Adds a child after those added before; null adds nothing.
     */
    public DbObjectNode add(NodeBuilder child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public List<SpecTreeViewNode> build(EvalContext<?, ?, ?> ctx) {
        var tagIds = new ArrayList<String>();
        // The category tag is always first in tagIds; the given categoryTag wins over the tag
        // looked up for the object's category, and the extra tags follow in the order of
        // extraTagKeys.
        tagIds.add((categoryTag != null ? categoryTag
                : ctx.getTagManager().getExistingTagForCategoryOrKey(dbObject.getCategory())).id());
        extraTagKeys.forEach(key -> tagIds.add(ctx.getTagManager().getExistingTagForCategoryOrKey(key).id()));
        var view = TreeEntityView.builder()
                .label(text != null ? text : dbObject.getName())
                .extraText(extraText)
                .tooltip(tooltip)
                .tagIds(List.copyOf(tagIds))
                .lazy(lazy == LazyStatus.LAZY)
                .refreshable(refreshable == RefreshableStatus.REFRESHABLE)
                .expandedByDefault(expandedByDefault)
                .sqlFqn(sqlFqn)
                .canNavigate(canNavigate)
                .build();
        // The id depends only on the key of the tree path, so rebuilding the same object returns
        // the same id.
        long id = ctx.getNodeIdMapper().getOrCreateId(treePath);
        if (focused) {
            ctx.setFocusedNodeId(id);
        }
        var node = new SpecTreeViewNode(id, view, treePath);
        // Children are built after this node's id is taken, so any id newly created for them is
        // higher than the parent's new id.
        children.forEach(child -> node.getChildren().addAll(child.build(ctx)));
        // Always exactly one node; unlike GroupNode, an object node is never hidden.
        return List.of(node);
    }
}
