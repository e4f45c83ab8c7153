/*
 * Builds and refreshes the Redshift database tree. buildInitialTree connects once and builds the
 * databases group. Refresh and navigation go through a shared helper, which calls back into
 * connectAndLoadNode and getNodeBuilder. Tree paths place a category component before each
 * database, schema, table or view, and mapFqnToTreePath and mapTreePathToFqn convert between paths
 * and FQNs. Every read is wrapped so that a failure turns into an error group for that node
 * instead of failing the whole tree.
 */
package com.quabevel.pro.platform.redshift.core.dbtree;

import static com.quabevel.pro.platform.commonapi.model.EntityCategory.DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SCHEMAS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLE_COLUMNS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.VIEWS;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.Messages;
import com.quabevel.pro.platform.api.dbtree.ViewBuilder;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathComponent;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeMetadata;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.core.dbtree.AbstractViewBuilderRefreshAndNavigationHelper;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;
import com.quabevel.pro.platform.core.dbtree.treepath.FqnTreePathUtil;
import com.quabevel.pro.platform.core.dbtree.treeview.BaseExtraTextGenerator;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInfo;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInstance;
import com.quabevel.pro.platform.redshift.core.model.RedshiftDatabase;
import com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftView;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.RedshiftMetadataReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds the Redshift tree: databases, the schemas of a database, tables and views of a schema with their
 * counts, and the columns of a table or view. The connection's database is opened in the first tree.
 */
public class RedshiftViewBuilder implements ViewBuilder<RedshiftPlatformInstance, RedshiftMetadataReader> {
    /**
     * Categories that get their own group component in a tree path. TABLE_COLUMNS is not one of
     * them, so a column follows its table directly in the path.
     */
    private static final Set<EntityCategory> REFRESHABLE_CATEGORIES =
            Set.of(DATABASES, SCHEMAS, TABLES, VIEWS, SYSTEM_TABLES, SYSTEM_VIEWS);

    private final DbTreeNodeActionManager dbTreeNodeActionManager = new DbTreeNodeActionManager();
    /**
     * Shared with the platform instance through getExtraTextGenerator, so tree nodes and change
     * notifications get their extra text from the same generator.
     */
    private final BaseExtraTextGenerator extraTextGenerator = new BaseExtraTextGenerator();
    /**
     * Gets one tag per supported category and shares the action manager above.
     */
    private final BaseDbTreeTagManager tagManager = new BaseDbTreeTagManager(false, dbTreeNodeActionManager, Set.of(),
            List.of(), BaseDbTreeTagManager.getCategoryTags(RedshiftPlatformInfo.SUPPORTED_CATEGORIES));
    /**
     * Field initializers run in declaration order, so tagManager and extraTextGenerator must stay
     * above this field or the helper would receive null.
     */
    private final AbstractViewBuilderRefreshAndNavigationHelper<RedshiftPlatformInstance, RedshiftMetadataReader,
            BaseExtraTextGenerator> refreshAndNavigationHelper =
            new AbstractViewBuilderRefreshAndNavigationHelper<>(this::buildInitialTree,
                    RedshiftViewBuilder::mapTreePathToFqn, this::getNodeBuilder, this::connectAndLoadNode, tagManager,
                    extraTextGenerator) {
                @Override
                protected TreePath getTargetTreePath(TreeNodeIdMapper nodeIdMapper, DbObjectFqn fqn) {
                    // The target path is computed from the FQN alone. The mapper is not consulted.
                    return mapFqnToTreePath(fqn);
                }
            };

    @Override
    public DbTreeView buildInitialTree(BuildInitialTreeParams<RedshiftPlatformInstance, RedshiftMetadataReader> params) {
        var tree = new DbObjectsTreeView(params.tempFqnToNodeIdMapper());
        // The tree path starts empty, which makes databasesGroup treat this as the first build.
        var ctx = new EvalContext<>(params.platformInstance(), params.reader(), tree, params.dbTreeType(),
                params.tempFqnToNodeIdMapper(), tagManager, extraTextGenerator, params.preferences(),
                params.connectionContext(), true, new TreePath(List.of()));
        // A single connection serves the whole initial read, and the connected product is taken
        // from that same reader.
        ConnectedProduct connectedProduct = ctx.getReader().connectWithThrowingAnyExceptionAndRead(reader -> {
            tree.addRootNodes(ctx, databasesGroup(ctx));
            return reader.getConnectedProduct();
        });
        return DbTreeView.buildNew(tree, new DbTreeMetadata(tagManager.getAllTags(), connectedProduct),
                ctx.getFocusedNodeId());
    }

    @Override
    public SpecTreeViewNode refreshNode(RefreshNodeParams<RedshiftPlatformInstance, RedshiftMetadataReader> params) {
        return refreshAndNavigationHelper.refreshNode(params);
    }

    @Override
    public DbTreeSubTreeView buildNotLoadedSubtreeForFqn(
            BuildSubtreeParams<RedshiftPlatformInstance, RedshiftMetadataReader> params) {
        return refreshAndNavigationHelper.buildNotLoadedSubtreeForFqn(params);
    }

    /**
     * A node is read in the database its path names.
     */
    private SpecTreeViewNode connectAndLoadNode(EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        DbObjectFqn nodeFqn = mapTreePathToFqn(ctx.getTreePath());
        // getNodeBuilder reads through ctx.getReader(), the same reader that is connected here.
        return ctx.getReader().connectWithThrowingAnyExceptionAndRead(nodeFqn, reader -> getNodeBuilder(nodeFqn, ctx));
    }

    private SpecTreeViewNode getNodeBuilder(DbObjectFqn nodeFqn,
            EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        TreePath path = ctx.getTreePath();
        NodeBuilder nodeBuilder;
        // Category paths are checked before object paths. Example: DATABASES, dev, SCHEMAS goes to
        // schemasGroup, while DATABASES, dev, SCHEMAS, public goes to schema.
        if (path.isCategory(DATABASES)) {
            nodeBuilder = databasesGroup(ctx);
        } else if (path.isCategory(SCHEMAS)) {
            nodeBuilder = schemasGroup(nodeFqn, path, ctx);
        } else if (path.isCategory(TABLES, VIEWS, SYSTEM_TABLES, SYSTEM_VIEWS)) {
            // Category components are dropped when a path is mapped to an FQN, so nodeFqn here is
            // the schema that owns the group.
            nodeBuilder = objectsGroup((EntityCategory) path.getCategory(), nodeFqn, path, ctx);
        } else if (path.isObject(DATABASES)) {
            // Refreshing a database node reads its schemas again straight away instead of leaving
            // them lazy.
            nodeBuilder = DbObjectNode.refreshable(new RedshiftDatabase(nodeFqn), path)
                    .add(schemasGroup(nodeFqn, path.append(SCHEMAS), ctx));
        } else if (path.isObject(SCHEMAS)) {
            nodeBuilder = schema(nodeFqn, ctx);
        } else if (path.isObject(TABLES, VIEWS, SYSTEM_TABLES, SYSTEM_VIEWS)) {
            nodeBuilder = objectWithColumns(nodeFqn, ctx);
        } else {
            // Reached, for example, by a path that ends at a column.
            throw new IllegalArgumentException(Messages.getUnsupportedObjectMessage(nodeFqn.getCategoryOrThrow()));
        }
        return refreshAndNavigationHelper.returnAndEnforceSingleNode(nodeBuilder.build(ctx), path);
    }

    private NodeBuilder databasesGroup(EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        // An empty path means the first tree, so the group path is created here. When the group
        // itself is refreshed, the path already ends in DATABASES.
        boolean initial = ctx.getTreePath().isEmpty();
        TreePath groupPath = initial ? ctx.getTreePath().append(DATABASES) : ctx.getTreePath();
        try {
            var selected = ctx.getPlatformInstance().getSelectedDatabase().map(RedshiftViewBuilder::normalize);
            var group = GroupNode.refreshableExpandedByDefaultWithCount(DATABASES, groupPath);
            for (RedshiftDatabase database : ctx.getReader().readDatabases()) {
                TreePath databasePath = appendPath(groupPath, database);
                // Only on the first build, and compared in lower case. Example: a connection set
                // to "Dev" expands database dev with its schemas loaded, and every other database
                // stays lazy. On refresh, all databases stay lazy.
                boolean expand = initial && selected.filter(normalize(database.getName())::equals).isPresent();
                group.add(expand
                        ? DbObjectNode.refreshableExpandedByDefault(database, databasePath)
                                .add(schemasGroup(database.getFqn(), databasePath.append(SCHEMAS), ctx))
                        : DbObjectNode.lazy(database, databasePath));
            }
            return group;
        } catch (Exception e) {
            // A failed read produces an error group without a count, so the rest of the tree still
            // builds.
            return GroupNode.refreshableWithErrorWithoutCount(DATABASES, groupPath, e);
        }
    }

    private NodeBuilder schemasGroup(DbObjectFqn databaseFqn, TreePath groupPath,
            EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        try {
            var group = GroupNode.refreshableExpandedByDefaultWithCount(SCHEMAS, groupPath);
            ctx.getReader().readSchemas(databaseFqn)
                    .forEach(schema -> group.add(DbObjectNode.lazy(schema, appendPath(groupPath, schema))));
            return group;
        } catch (Exception e) {
            return GroupNode.refreshableWithErrorWithoutCount(SCHEMAS, groupPath, e);
        }
    }

    /**
     * The table and view groups show their counts and are read when opened.
     */
    private NodeBuilder schema(DbObjectFqn schemaFqn,
            EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        var node = DbObjectNode.refreshable(new RedshiftSchema(schemaFqn), ctx.getTreePath());
        // A system schema gets the system table and view groups instead of the normal ones.
        var categories = RedshiftSchema.isRedshiftSystemSchema(schemaFqn)
                ? List.of(SYSTEM_TABLES, SYSTEM_VIEWS) : List.of(TABLES, VIEWS);
        try {
            Map<EntityCategory, Integer> counts = ctx.getReader().readObjectWithColumnsCount(schemaFqn);
            // A category missing from the counts shows 0.
            categories.forEach(category -> node.add(GroupNode.lazyWithCount(category, counts.getOrDefault(category, 0),
                    ctx.getTreePath().append(category))));
        } catch (Exception e) {
            // One failed count read marks both groups as errors.
            categories.forEach(category -> node.add(GroupNode.refreshableWithErrorWithoutCount(category,
                    ctx.getTreePath().append(category), e)));
        }
        return node;
    }

    private NodeBuilder objectsGroup(EntityCategory category, DbObjectFqn schemaFqn, TreePath groupPath,
            EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        try {
            var reader = ctx.getReader();
            // Tables and system tables are read with the table query, and views and system views
            // with the view query.
            List<? extends DbObject> objects = category.is(TABLES, SYSTEM_TABLES)
                    ? reader.readTablesForSchema(schemaFqn) : reader.readViewsForSchema(schemaFqn);
            var group = GroupNode.refreshableExpandedByDefaultWithCount(category, groupPath);
            objects.forEach(object -> group.add(DbObjectNode.lazyWithSqlFqn(object, appendPath(groupPath, object))));
            return group;
        } catch (Exception e) {
            return GroupNode.refreshableWithErrorWithoutCount(category, groupPath, e);
        }
    }

    private NodeBuilder objectWithColumns(DbObjectFqn objectFqn,
            EvalContext<RedshiftPlatformInstance, RedshiftMetadataReader, BaseExtraTextGenerator> ctx) {
        DbObject object = objectFqn.isObject(TABLES, SYSTEM_TABLES)
                ? new RedshiftTable(objectFqn, null, null) : new RedshiftView(objectFqn, null, null, null);
        var node = DbObjectNode.refreshableWithSqlFqn(object, ctx.getTreePath());
        try {
            // The columns group has no tree path, so it is refreshed only through its table or
            // view node.
            var group = GroupNode.expandedByDefaultWithCount(TABLE_COLUMNS);
            ctx.getReader().readObjectColumns(objectFqn).forEach(column -> group.add(DbObjectNode.withExtraText(
                    column, extraTextGenerator.getExtraText(column), appendPath(ctx.getTreePath(), column))));
            return node.add(group);
        } catch (Exception e) {
            return node.add(GroupNode.withParentGroupAndErrorWithoutCount(TABLE_COLUMNS, null, e));
        }
    }

    private static String normalize(String name) {
        // Locale.ENGLISH keeps the result the same whatever the default locale is.
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Each refreshable object sits under its category's group: [DATABASES, db, SCHEMAS, s, TABLES, t, c].
     */
    public static TreePath mapFqnToTreePath(DbObjectFqn fqn) {
        // Example: dev.public.orders.id becomes DATABASES, dev, SCHEMAS, public, TABLES, orders,
        // id. The method passes itself on for nested components.
        var components = new ArrayList<TreePathComponent>();
        fqn.getComponents().forEach(component -> {
            if (REFRESHABLE_CATEGORIES.contains(component.getCategory())) {
                components.add(new TreePathComponent(component.getCategory()));
            }
            components.add(FqnTreePathUtil.toTreePathComponent(component, RedshiftViewBuilder::mapFqnToTreePath));
        });
        return new TreePath(components);
    }

    public static DbObjectFqn mapTreePathToFqn(TreePath treePath) {
        // The inverse of mapFqnToTreePath: only FQN components are kept. Example: DATABASES, dev,
        // SCHEMAS maps to dev, and an empty or category-only path maps to EMPTY_FQN.
        var components = treePath.components.stream()
                .filter(TreePathFqnComponent.class::isInstance)
                .map(component -> FqnTreePathUtil.toFqnComponent((TreePathFqnComponent) component,
                        RedshiftViewBuilder::mapTreePathToFqn))
                .toList();
        return components.isEmpty() ? DbObjectFqn.EMPTY_FQN : new DbObjectFqn(components);
    }

    private static TreePath appendPath(TreePath parentPath, DbObject object) {
        // Uses the same mapping as mapFqnToTreePath, so child paths match the paths navigation
        // computes.
        return FqnTreePathUtil.appendTreePath(parentPath, object, RedshiftViewBuilder::mapFqnToTreePath);
    }

    public BaseExtraTextGenerator getExtraTextGenerator() {
        return extraTextGenerator;
    }

    /**
     * The same action manager the tag manager was built with.
     */
    public DbTreeNodeActionManager getDbTreeNodeActionManager() {
        return dbTreeNodeActionManager;
    }
}
