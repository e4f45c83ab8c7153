/*
 * Describes one group of a database tree. In build, its children are built first, and then the
 * group decides whether it appears at all. It may vanish when empty, be replaced by its children
 * when unnecessary, or appear as a category node with count, error, tag and id. Each factory sets
 * a fixed combination of count, expansion, laziness, parent category and label; the Builder covers
 * the rest. A group with a tree path gets a stable id; any other group gets a fresh id and is kept
 * in the mapper so it can be found by id.
 */
package com.quabevel.pro.platform.api.dbtree.node;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;
import com.quabevel.pro.platform.commonapi.dbtree.tag.key.CategoryInCategoryTagKey;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A group node: the objects of a category (Tables), or a labelled set of properties
 * (Characteristics). A group with a tree path can be refreshed on its own; a group inside an
 * object takes its tag from the category of that object.
 */
public final class GroupNode implements NodeBuilder {
    // An entity category, or a label such as "Characteristics".
    private final Object group;
    /**
     * Set for a group inside an object; tag then looks up a CategoryInCategoryTagKey instead of
     * the group alone.
     */
    @Nullable
    private final EntityCategory parentCategory;
    /**
     * Null for a group that cannot be refreshed on its own; it decides both the refreshable flag
     * and how the id is made.
     */
    @Nullable
    private final TreePath treePath;
    /**
     * When set, replaces the plural category name as the label.
     */
    @Nullable
    private String label;
    @Nullable
    private String extraText;
    private boolean expandedByDefault;
    /**
     * Whether the view carries a count; only counted groups can be hidden as empty.
     */
    private boolean withCount;
    private boolean unnecessary;
    /**
     * A lazy group takes its emptiness and count from lazyCount, since its children are not built
     * yet.
     */
    private boolean lazy;
    /**
     * Null means the count is unknown.
     */
    @Nullable
    private Integer lazyCount;
    /**
     * A group with an error is never hidden, shows the error message and carries no count.
     */
    @Nullable
    private Throwable error;
    private final List<NodeBuilder> children = new ArrayList<>();

    private GroupNode(Object group, @Nullable EntityCategory parentCategory, @Nullable TreePath treePath) {
        this.group = group;
        this.parentCategory = parentCategory;
        this.treePath = treePath;
    }

    public static GroupNode refreshableWithCount(Object category, TreePath treePath) {
        return new GroupNode(category, null, treePath).counted();
    }

    public static GroupNode refreshableExpandedByDefaultWithCount(Object category, TreePath treePath) {
        return refreshableWithCount(category, treePath).expanded();
    }

    /**
     * A group that is left out, with its children shown in its place, when the user hides
     * unnecessary groups.
     */
    public static GroupNode refreshableExpandedByDefaultUnnecessaryWithCount(Object category, TreePath treePath) {
        var groupNode = refreshableExpandedByDefaultWithCount(category, treePath);
        groupNode.unnecessary = true;
        return groupNode;
    }

    /**
     * No count is set, and the error keeps the group from being hidden.
     */
    public static GroupNode refreshableWithErrorWithoutCount(Object category, TreePath treePath, Throwable error) {
        var groupNode = new GroupNode(category, null, treePath);
        groupNode.error = error;
        return groupNode;
    }

    /**
     * A group whose objects are loaded when it is expanded; the count may be unknown (null).
     */
    public static GroupNode lazyWithCount(EntityCategory category, @Nullable Integer count, TreePath treePath) {
        // A lazy group counts as empty only when lazyCount is exactly 0; a null count keeps it
        // visible.
        var groupNode = new GroupNode(category, null, treePath).counted();
        groupNode.lazy = true;
        groupNode.lazyCount = count;
        return groupNode;
    }

    public static GroupNode withoutCount(EntityCategory category, NodeBuilder... children) {
        return new GroupNode(category, null, null).add(children);
    }

    public static GroupNode expandedByDefaultWithCount(EntityCategory category) {
        return new GroupNode(category, null, null).counted().expanded();
    }

    public static GroupNode withParentGroupWithCount(EntityCategory category, EntityCategory parentCategory,
            NodeBuilder... children) {
        return new GroupNode(category, parentCategory, null).counted().add(children);
    }

    public static GroupNode withParentGroupWithoutCount(Object group, EntityCategory parentCategory, NodeBuilder... children) {
        return new GroupNode(group, parentCategory, null).add(children);
    }

    public static GroupNode withParentGroupExpandedByDefaultWithoutCount(Object group, EntityCategory parentCategory,
            NodeBuilder... children) {
        return withParentGroupWithoutCount(group, parentCategory, children).expanded();
    }

    public static NodeBuilder withParentGroupAndErrorWithoutCount(EntityCategory category,
            @Nullable EntityCategory parentCategory, Throwable error) {
        var groupNode = new GroupNode(category, parentCategory, null);
        groupNode.error = error;
        return groupNode;
    }

    public static GroupNode withLabelExpandedByDefaultWithoutCount(Object group, String label, NodeBuilder... children) {
        var groupNode = new GroupNode(group, null, null).expanded().add(children);
        groupNode.label = label;
        return groupNode;
    }

    public static GroupNode withLabelAndExtraTextWithoutCount(Object group, String label, String extraText,
            NodeBuilder... children) {
        var groupNode = new GroupNode(group, null, null).add(children);
        groupNode.label = label;
        groupNode.extraText = extraText;
        return groupNode;
    }

    /**
     * A group without count whose parts are set one by one.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Leaves count, unnecessary, lazy and label unset, so groups built here are never hidden.
     */
    public static final class Builder {
        private Object group;
        @Nullable
        private EntityCategory parentGroup;
        @Nullable
        private TreePath treePath;
        private boolean expandByDefault;

        private Builder() {
        }

        public Builder group(Object group) {
            this.group = group;
            return this;
        }

        public Builder parentGroup(@Nullable EntityCategory parentGroup) {
            this.parentGroup = parentGroup;
            return this;
        }

        public Builder treePath(@Nullable TreePath treePath) {
            this.treePath = treePath;
            return this;
        }

        public Builder expandByDefault(boolean expandByDefault) {
            this.expandByDefault = expandByDefault;
            return this;
        }

        public GroupNode build() {
            var groupNode = new GroupNode(group, parentGroup, treePath);
            groupNode.expandedByDefault = expandByDefault;
            return groupNode;
        }
    }

    /**
     * Adds the children in order, skipping nulls.
     */
    public GroupNode add(NodeBuilder... nodes) {
        for (NodeBuilder node : nodes) {
            if (node != null) {
                children.add(node);
            }
        }
        return this;
    }

    @Override
    public List<SpecTreeViewNode> build(EvalContext<?, ?, ?> ctx) {
        var builtChildren = new ArrayList<SpecTreeViewNode>();
        // Children are built even when the group ends up hidden: an unnecessary group returns
        // them, and the empty check needs their number.
        children.forEach(child -> builtChildren.addAll(child.build(ctx)));
        // The node a refresh asks for is always returned, whatever the preferences hide.
        boolean requested = treePath != null && treePath.equals(ctx.getTreePath());
        if (error == null && !requested) {
            // Example: a lazy group with lazyCount 0 is empty, but one with null or 5 is not; a
            // loaded group is empty when every child built to nothing.
            boolean empty = lazy ? Integer.valueOf(0).equals(lazyCount) : builtChildren.isEmpty();
            // Only groups keyed by an EntityCategory can be hidden as empty; label groups always
            // stay.
            if (ctx.getPreferences().isHideEmptyCategories() && group instanceof EntityCategory && withCount && empty) {
                return List.of();
            }
            if (ctx.getPreferences().isHideUnnecessaryCategories() && unnecessary) {
                // The children are returned flat in the group's place, and no id is taken for the
                // group.
                return builtChildren;
            }
        }
        var view = TreeEntityView.builder()
                .label(label != null ? label : group instanceof EntityCategory category ? category.getPluralName()
                        : String.valueOf(group))
                .extraText(extraText)
                .tagIds(tag(ctx).map(tag -> List.of(tag.id())).orElse(List.of()))
                .category(true)
                .lazy(lazy)
                .refreshable(treePath != null)
                .expandedByDefault(expandedByDefault)
                .count(withCount && error == null ? (lazy ? lazyCount : Integer.valueOf(builtChildren.size())) : null)
                .error(error == null ? null : String.valueOf(error.getMessage()))
                .build();
        // The id is taken after the children are built, so a path-less group gets a higher fresh
        // id than its children's new ids.
        long id = treePath != null ? ctx.getNodeIdMapper().getOrCreateId(treePath) : ctx.getNodeIdMapper().createId();
        var node = new SpecTreeViewNode(id, view, treePath);
        node.getChildren().addAll(builtChildren);
        if (treePath == null) {
            // Path-less groups are stored whole under their fresh id for getGroupWithoutPath;
            // groups with a path are found again through that path.
            ctx.getNodeIdMapper().keepGroupWithoutPath(node);
        }
        return List.of(node);
    }

    private Optional<Tag> tag(EvalContext<?, ?, ?> ctx) {
        if (parentCategory != null) {
            // Inside an object, the tag is looked up for the pair of this group and the parent
            // category.
            return ctx.getTagManager().getTag(new CategoryInCategoryTagKey(group, parentCategory));
        }
        return ctx.getTagManager().getTag(group);
    }

    private GroupNode counted() {
        withCount = true;
        return this;
    }

    private GroupNode expanded() {
        expandedByDefault = true;
        return this;
    }
}
