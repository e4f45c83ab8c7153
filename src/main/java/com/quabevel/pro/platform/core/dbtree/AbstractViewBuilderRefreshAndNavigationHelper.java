/*
 * Refreshes one tree node and navigates to an object's node, driven by functions the subclass
 * passes in. These functions build the initial tree, map a TreePath to an FQN, build the node for
 * an FQN, and connect and load a node. A TreeNodeIdMapper gives each TreePath a long id. Refresh
 * looks up a node's path by its id; navigation walks the prefixes of the target path, loads each
 * node that is missing or lazy, and splices it into one subtree. The last two public helpers
 * support node builders when a read fails or yields several nodes.
 */
package com.quabevel.pro.platform.core.dbtree;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.ExceptionUtils;
import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Refresh of one node and loading of the nodes down to an object, shared by the platforms' view
 * builders, which supply how a node is built and how tree paths map to FQNs.
 */
public abstract class AbstractViewBuilderRefreshAndNavigationHelper<P, R extends MetadataReader, E> {
    /**
     * Builds the whole tree into a fresh mapper when the client has none yet. Its result is
     * discarded; only the ids it registers in the mapper are used.
     */
    private final Function<BuildInitialTreeParams<P, R>, DbTreeView> buildInitialTree;
    private final Function<TreePath, DbObjectFqn> mapTreePathToFqn;
    /**
     * Builds the node for one object from its FQN and a context. A null result means the object
     * was not found, and navigation stops there.
     */
    private final BiFunction<DbObjectFqn, EvalContext<P, R, E>, SpecTreeViewNode> nodeBuilderSupplier;
    /**
     * Used by refreshNode to connect and reload a node, given a context that carries the node's
     * tree path.
     */
    private final Function<EvalContext<P, R, E>, SpecTreeViewNode> connectAndLoadNode;
    private final BaseDbTreeTagManager tagManager;
    private final E extraTextGenerator;

    protected AbstractViewBuilderRefreshAndNavigationHelper(
            Function<BuildInitialTreeParams<P, R>, DbTreeView> buildInitialTree,
            Function<TreePath, DbObjectFqn> mapTreePathToFqn,
            BiFunction<DbObjectFqn, EvalContext<P, R, E>, SpecTreeViewNode> nodeBuilderSupplier,
            Function<EvalContext<P, R, E>, SpecTreeViewNode> connectAndLoadNode,
            BaseDbTreeTagManager tagManager, E extraTextGenerator) {
        this.buildInitialTree = buildInitialTree;
        this.mapTreePathToFqn = mapTreePathToFqn;
        this.nodeBuilderSupplier = nodeBuilderSupplier;
        this.connectAndLoadNode = connectAndLoadNode;
        this.tagManager = tagManager;
        this.extraTextGenerator = extraTextGenerator;
    }

    /**
     * The path of the node an FQN names in this platform's tree.
     */
    protected abstract TreePath getTargetTreePath(TreeNodeIdMapper nodeIdMapper, DbObjectFqn fqn);

    /**
     * Reloads the node with the given id, with its children; null when its object no longer exists.
     */
    public SpecTreeViewNode refreshNode(RefreshNodeParams<P, R> params) {
        // A group without a tree path is part of its parent's content and comes back as it was built.
        var groupWithoutPath = params.nodeIdMapper().getGroupWithoutPath(params.nodeId());
        if (groupWithoutPath.isPresent()) {
            return groupWithoutPath.get();
        }
        var treePath = params.nodeIdMapper().getTreePathOrThrow(params.nodeId());
        // Expanding a lazy node is a first load, not a reload the user asked for.
        var ctx = new EvalContext<>(params.platformInstance(), params.reader(), new DbObjectsTreeView(params.nodeIdMapper()),
                params.dbTreeType(), params.nodeIdMapper(), tagManager, extraTextGenerator, params.preferences(),
                params.connectionContext(), !params.lazyRefresh(), treePath);
        // Connecting and reading are left to the supplied function. A null result from it is
        // returned as is and means the object is gone.
        return connectAndLoadNode.apply(ctx);
    }

    /**
     * Loads the tree from the deepest node a client already has (building the whole tree first if
     * there is none) down to the node of {@code fqn}, which gets the focus; when an object on the way
     * is not found, the deepest node found gets it.
     */
    public DbTreeSubTreeView buildNotLoadedSubtreeForFqn(BuildSubtreeParams<P, R> params) {
        var cache = params.connectionContextCache();
        var nodeIdMapper = cache.getNodeIdMapper(params.dbTreeType());
        // With no mapper for this tree type, the client has no tree yet. The whole initial tree is
        // built into a new mapper first, so the ids used below match the ones the client will get.
        // The mapper is stored only after that build finishes.
        if (nodeIdMapper.isEmpty()) {
            nodeIdMapper = cache.createNodeIdMapper();
            buildInitialTree.apply(new BuildInitialTreeParams<>(params.platformInstance(), params.connectionContext(),
                    params.dbTreeType(), nodeIdMapper, params.reader(), params.preferences()));
            cache.setNodeIdMapper(params.dbTreeType(), nodeIdMapper);
        }
        // An effectively final copy, because the lambda below cannot capture the reassigned
        // variable.
        var mapper = nodeIdMapper;
        var target = getTargetTreePath(mapper, params.fqn());
        // The walk starts at the deepest prefix of the target that the mapper already knows. For
        // example, for a target of length 4 whose first 2 components are known, lengths 2 through
        // 4 are visited.
        int start = startLength(mapper, target, params.addDatabaseAndSchemaNodesForSingleObject());
        // All loading below runs inside a single connectWithThrowingAnyExceptionAndRead call on
        // the reader.
        return params.reader().connectWithThrowingAnyExceptionAndRead(reader -> {
            // root is the first node loaded and becomes the top of the returned subtree. current
            // is the deepest node reached so far and ends up with the focus.
            SpecTreeViewNode root = null;
            SpecTreeViewNode current = null;
            for (int length = start; length <= target.size(); length++) {
                var path = target.prefix(length);
                // Creates an id if this prefix is new, so every visited prefix has a stable id
                // before a node is built for it.
                long id = mapper.getOrCreateId(path);
                // On the first step there is no current node, so that prefix is always loaded.
                // Later steps first look for the prefix's node in what has already been loaded.
                SpecTreeViewNode found = current == null ? null : find(current, id);
                // The prefix's node is missing from the loaded subtree. If the last component is
                // not an object, that step is skipped; a missing object ends the walk and keeps
                // the deepest node reached so far.
                if (current != null && found == null) {
                    // A group hidden by the preferences has its objects directly under its parent.
                    if (!(path.components.getLast() instanceof TreePathFqnComponent)) {
                        continue;
                    }
                    break;
                }
                // A loaded node that is not lazy already has its children, so it is reused and the
                // walk goes one level deeper without reading anything.
                if (found != null && !found.getValue().isLazy()) {
                    current = found;
                    continue;
                }
                // Reached for the first prefix, or for a found node that is still lazy. The false
                // flag marks this as a first load.
                var ctx = new EvalContext<>(params.platformInstance(), params.reader(), new DbObjectsTreeView(mapper),
                        params.dbTreeType(), mapper, tagManager, extraTextGenerator, params.preferences(),
                        params.connectionContext(), false, path);
                var loaded = nodeBuilderSupplier.apply(mapTreePathToFqn.apply(path), ctx);
                // The object could not be built, so the walk stops and the focus stays on current.
                if (loaded == null) {
                    break;
                }
                // The first loaded node becomes the root. Each later node replaces the node with
                // the same id somewhere inside root.
                if (root == null) {
                    root = loaded;
                } else {
                    replace(root, loaded);
                }
                current = loaded;
            }
            // Reached when the very first node built was null, so there is nothing to return.
            if (root == null) {
                throw new QuabevelRuntimeException("No tree node found for " + params.fqn());
            }
            return new DbTreeSubTreeView(root, current.getId());
        });
    }

    /**
     * When reading a node failed, checks whether the object of {@code category} on its path still
     * exists: if not, the node is gone and null is returned, else the failure is rethrown.
     */
    @SuppressWarnings("unchecked")
    public SpecTreeViewNode returnNullIfObjectOfCategoryDoesNotExistAnymore(DbObjectFqn nodeFqn, Exception e,
            EntityCategory category, BiFunction<R, DbObjectName, Boolean> objectExists, R reader) {
        // When the path has no component of this category, existence cannot be checked, so the
        // original failure is rethrown through ExceptionUtils.getRuntimeException.
        if (nodeFqn.getComponents().stream().noneMatch(component -> component.getCategory().is(category))) {
            throw ExceptionUtils.getRuntimeException(e);
        }
        DbObjectName name = nodeFqn.getObjectNameOrThrow(category);
        // Existence is checked with a new read on the reader. A null answer counts as not existing
        // and yields null, the same as false.
        Boolean exists = reader.connectWithThrowingAnyExceptionAndRead((R r) -> objectExists.apply(r, name));
        if (Boolean.TRUE.equals(exists)) {
            throw ExceptionUtils.getRuntimeException(e);
        }
        return null;
    }

    /**
     * The one node built for {@code treePath}; null when none was built (the group is hidden).
     */
    @Nullable
    public SpecTreeViewNode returnAndEnforceSingleNode(List<SpecTreeViewNode> nodes, TreePath treePath) {
        // More than one node for a single path is treated as a failure rather than picking one of
        // them.
        if (nodes.size() > 1) {
            throw new QuabevelRuntimeException("%d nodes were built for %s".formatted(nodes.size(), treePath));
        }
        return nodes.isEmpty() ? null : nodes.getFirst();
    }

    /**
     * Searches from the full target upward for the longest prefix the mapper knows, and returns 1
     * when none is known. With fromOutermostObject, the start moves up to the first object
     * component when that is shallower. For example, for [non-object, db, non-object, schema] with
     * all 4 known, the walk starts at 2, the database.
     */
    private static int startLength(TreeNodeIdMapper mapper, TreePath target, boolean fromOutermostObject) {
        int deepestKnown = 1;
        for (int length = target.size(); length >= 1; length--) {
            if (mapper.contains(target.prefix(length))) {
                deepestKnown = length;
                break;
            }
        }
        if (fromOutermostObject) {
            for (int length = 1; length <= target.size(); length++) {
                if (target.components.get(length - 1) instanceof TreePathFqnComponent) {
                    return Math.min(deepestKnown, length);
                }
            }
        }
        return deepestKnown;
    }

    @Nullable
    private static SpecTreeViewNode find(TreeNodeView<TreeEntityView, Long> node, long id) {
        if (node.getId() == id) {
            return (SpecTreeViewNode) node;
        }
        for (var child : node.getChildren()) {
            var found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Searches depth-first and replaces the first descendant whose id equals the replacement's,
     * returning whether one was found. The parent itself is never compared, so a root passed in is
     * never replaced.
     */
    private static boolean replace(TreeNodeView<TreeEntityView, Long> parent, SpecTreeViewNode replacement) {
        var children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getId().equals(replacement.getId())) {
                children.set(i, replacement);
                return true;
            }
            if (replace(children.get(i), replacement)) {
                return true;
            }
        }
        return false;
    }
}
