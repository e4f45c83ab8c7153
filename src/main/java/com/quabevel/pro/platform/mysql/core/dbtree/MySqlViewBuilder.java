/*
 * Builds the MySQL database tree shown to the user. An initial build adds a server node and two
 * database groups, regular and system, inside a single reader connection. Database nodes and their
 * child categories are lazy. Later refreshes and navigation go through a helper that calls back
 * into buildInitialTree, getNodeBuilder and connectAndLoadNode. One tag manager and one extra-text
 * generator are shared by every EvalContext and helper. For browser trees (not navigator trees),
 * indexing of a database's objects is submitted to the background task service when the database
 * is focused or expanded.
 */
package com.quabevel.pro.platform.mysql.core.dbtree;

import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.Messages;
import com.quabevel.pro.platform.api.dbtree.ViewBuilder;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.KeyValueNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeMetadata;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.core.dbtree.AbstractViewBuilderRefreshAndNavigationHelper;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.background.MySqlBackgroundObjectsInDatabaseIndexingTask;
import com.quabevel.pro.platform.mysql.core.dbtree.helper.MySqlObjectWithColumnsViewBuilderHelper;
import com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlDatabaseProperties;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import static com.quabevel.pro.platform.api.dbtree.node.NodeBuilderHelper.getLazyCategoryBuilders;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_DATABASES;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_REGULAR_DATABASE_CHILD_CATEGORIES;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_SYSTEM_DATABASE_CHILD_CATEGORIES;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_TABLE_CATEGORIES;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_VIEW_CATEGORIES;
import static com.quabevel.pro.platform.mysql.core.MySqlSystemDatabaseNames.isSystemDatabase;
import static com.quabevel.pro.platform.mysql.core.dbtree.helper.MySqlServerViewBuilderHelper.serverNode;
import static com.quabevel.pro.platform.mysql.core.dbtree.helper.MySqlViewBuilderTagUtil.getMySqlCategoryInCategoryTagKeys;
import static com.quabevel.pro.platform.mysql.core.dbtree.helper.MySqlViewBuilderTagUtil.getMySqlCustomTags;
import static com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil.mapTreePathToFqn;
import static com.quabevel.pro.platform.mysql.core.identifier.MySqlIdentifierUtil.normalizeMySqlIdentifierToCompare;

/**
 * Mysql specific implementation of {@link ViewBuilder}.
 */
@Slf4j
public class MySqlViewBuilder implements ViewBuilder<MySqlPlatformInstance, MySqlMetadataReader> {
    /**
     * Built in the constructor around dbTreeNodeActionManager, with no initial tags; the same
     * instance goes to both helpers and to every EvalContext, so all nodes register tags in one
     * place.
     */
    private final BaseDbTreeTagManager tagManager;
    private final MySqlExtraTextGenerator extraTextGenerator;

    private final PlatformBackgroundTaskService platformBackgroundTaskService;
    private final MySqlObjectWithColumnsViewBuilderHelper objectWithColumnsHelper;
    /**
     * Receives callbacks into this instance, so refresh and navigation reuse the same
     * node-building logic as the initial build.
     */
    private final AbstractViewBuilderRefreshAndNavigationHelper<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> refreshAndNavigationHelper;

    /**
     * Initialized at declaration, so it already exists when the constructor body passes it to the
     * tag manager.
     */
    @Getter
    private final DbTreeNodeActionManager dbTreeNodeActionManager = new DbTreeNodeActionManager();

    @Inject
    public MySqlViewBuilder(final MySqlExtraTextGenerator extraTextGenerator,
                            final PlatformBackgroundTaskService platformBackgroundTaskService) {
        // Must run after the field initializers and before both helpers are created, since each
        // helper takes this tag manager.
        this.tagManager = new BaseDbTreeTagManager(
                false, dbTreeNodeActionManager, Set.of(),
                getMySqlCategoryInCategoryTagKeys(), getMySqlCustomTags());
        this.extraTextGenerator = extraTextGenerator;
        this.platformBackgroundTaskService = platformBackgroundTaskService;
        // Shares the generator and tag manager with this class, so table and view nodes carry the
        // same tags and extra text as database nodes.
        this.objectWithColumnsHelper = new MySqlObjectWithColumnsViewBuilderHelper(extraTextGenerator, tagManager);
        // The method references capture this instance; the helper must not invoke them before
        // construction finishes.
        this.refreshAndNavigationHelper = new MySqlViewBuilderRefreshAndNavigationHelper(this::buildInitialTree,
                MySqlFqnTreePathUtil::mapTreePathToFqn, this::getNodeBuilder,
                this::connectAndLoadNode, tagManager, extraTextGenerator);
    }

    @Override
    public DbTreeView buildInitialTree(final BuildInitialTreeParams<MySqlPlatformInstance, MySqlMetadataReader> params) {
        // The root context has an empty tree path, so the database groups treat this as a root
        // build and append their own category to the path.
        var tree = new DbObjectsTreeView(params.tempFqnToNodeIdMapper());
        var ctx = new EvalContext<>(params.platformInstance(), params.reader(), tree, params.dbTreeType(),
                params.tempFqnToNodeIdMapper(), tagManager, extraTextGenerator, params.preferences(), params.connectionContext(),
                true, new TreePath(List.of()));

        // Both root sets are built while one connection is open, and the connected product read on
        // that same connection goes into the tree metadata; an exception from this callback is not
        // caught here.
        var connectedProduct = ctx.getReader().connectWithThrowingAnyExceptionAndRead(rdr -> {
            tree.addRootNodes(ctx, serverNode(ctx));
            // databaseGroups catches its own read failures and returns error groups, so a failed
            // database list still yields a tree with a server node.
            tree.addRootNodes(ctx, databaseGroups(ctx));
            return rdr.getConnectedProduct();
        });

        // Tags and the focused node id are read only after both root sets have been added, so they
        // cover every node built above.
        return DbTreeView.buildNew(tree, new DbTreeMetadata(ctx.getTagManager().getAllTags(), connectedProduct),
                ctx.getFocusedNodeId());
    }

    @Override
    public SpecTreeViewNode refreshNode(final RefreshNodeParams<MySqlPlatformInstance, MySqlMetadataReader> params) {
        return refreshAndNavigationHelper.refreshNode(params);
    }

    @Override
    public DbTreeSubTreeView buildNotLoadedSubtreeForFqn(BuildSubtreeParams<MySqlPlatformInstance, MySqlMetadataReader> params) {
        return refreshAndNavigationHelper.buildNotLoadedSubtreeForFqn(params);
    }

    /**
     * Called by the helper to load one node: the tree path is mapped to an FQN and read on a new
     * connection. On failure, the helper checks whether the database still exists, using the
     * system group when the path contains it and the regular group otherwise.
     */
    private SpecTreeViewNode connectAndLoadNode(EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        var nodeFqn = mapTreePathToFqn(ctx.getTreePath());
        return ctx.getReader().connectAndRead(nodeFqn,
                e -> refreshAndNavigationHelper.returnNullIfObjectOfCategoryDoesNotExistAnymore(nodeFqn, e,
                        ctx.getTreePath().containsCategory(SYSTEM_DATABASES) ? SYSTEM_DATABASES : DATABASES,
                        (rdr, name) -> {
                            // Both the target and each listed name are normalized with the
                            // connection's quoter, so the existence check compares them by the
                            // rules of normalizeMySqlIdentifierToCompare rather than by raw text.
                            var quoter = rdr.getConnectionSqlQuoter();
                            var normalizedTarget = normalizeMySqlIdentifierToCompare(name, quoter);
                            return rdr.readDatabases().stream()
                                    .anyMatch(db -> normalizedTarget.equals(
                                            normalizeMySqlIdentifierToCompare(db.getObjectName(), quoter)));
                        }, ctx.getReader()),
                rdr -> getNodeBuilder(nodeFqn, ctx));
    }

    /**
     * A category path builds a group, and any other path builds a single object. A null result
     * means the object was not found. The built result is handed to the helper to enforce that it
     * is a single node for that path.
     */
    private SpecTreeViewNode getNodeBuilder(DbObjectFqn nodeFqn,
                                            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        NodeBuilder nodeBuilder = ctx.getTreePath().isCategory()
                ? getCategoryNodeBuilder(ctx)
                : getDbObjectNodeBuilder(nodeFqn, ctx);
        if (nodeBuilder == null) {
            return null;
        }
        return refreshAndNavigationHelper.returnAndEnforceSingleNode(nodeBuilder.build(ctx), ctx.getTreePath());
    }

    /**
     * Dispatches on the path's category; any category outside the database, table and view sets
     * throws IllegalArgumentException.
     */
    private NodeBuilder getCategoryNodeBuilder(
            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        if (ctx.getTreePath().isCategory(MYSQL_DATABASE_CATEGORIES)) {
            // Database categories are EntityCategory values, and this overload reads the database
            // list again for the group being loaded.
            return databaseGroup(ctx, (EntityCategory) ctx.getTreePath().getCategory());
        } else if (ctx.getTreePath().isCategory(MYSQL_TABLE_CATEGORIES)) {
            return objectWithColumnsHelper.tables(ctx);
        } else if (ctx.getTreePath().isCategory(MYSQL_VIEW_CATEGORIES)) {
            return objectWithColumnsHelper.views(ctx);
        }
        throw new IllegalArgumentException(
                Messages.getUnsupportedObjectCategoryMessage(ctx.getTreePath().getCategory()));
    }

    private NodeBuilder getDbObjectNodeBuilder(DbObjectFqn nodeFqn,
                                               EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        // An object missing from the reader yields null here and then null from getNodeBuilder,
        // instead of an exception.
        DbObject dbObject = ctx.getReader().readByFqn(nodeFqn).orElse(null);
        if (dbObject == null) {
            return null;
        } else if (dbObject.getCategory().is(MYSQL_DATABASE_CATEGORIES)) {
            // The casts rely on the reader returning the model class that matches each category
            // set.
            return database((MySqlDatabase) dbObject, ctx);
        } else if (dbObject.getCategory().is(MYSQL_TABLE_CATEGORIES)) {
            return objectWithColumnsHelper.table((MySqlTable) dbObject, ctx);
        } else if (dbObject.getCategory().is(MYSQL_VIEW_CATEGORIES)) {
            return objectWithColumnsHelper.view((MySqlView) dbObject, ctx);
        }
        throw new IllegalArgumentException(Messages.getUnsupportedObjectMessage(dbObject.getCategory()));
    }

    private NodeBuilder[] databaseGroups(
            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        try {
            // Read once and shared by both groups, so the root build issues a single database
            // query.
            List<MySqlDatabase> allDatabases = ctx.getReader().readDatabases();
            return new NodeBuilder[]{
                    databaseGroup(ctx, DATABASES, allDatabases),
                    databaseGroup(ctx, SYSTEM_DATABASES, allDatabases)};
        } catch (Exception e) {
            // Any failure turns both groups into refreshable error nodes without counts, both
            // carrying the same exception.
            return new NodeBuilder[]{
                    GroupNode.refreshableWithErrorWithoutCount(DATABASES, ctx.getTreePath().append(DATABASES), e),
                    GroupNode.refreshableWithErrorWithoutCount(SYSTEM_DATABASES, ctx.getTreePath().append(SYSTEM_DATABASES), e)};
        }
    }

    private NodeBuilder databaseGroup(
            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx,
            EntityCategory groupCategory) {
        // Used for a category load, where no list has been read yet.
        return databaseGroup(ctx, groupCategory, ctx.getReader().readDatabases());
    }

    private NodeBuilder databaseGroup(
            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx,
            EntityCategory groupCategory, List<MySqlDatabase> allDatabases) {
        // A non-empty path means this group itself is being loaded and the path already ends at
        // the group. At the root, the path is empty and the category is appended, e.g. [] with
        // DATABASES becomes [DATABASES].
        boolean isCategoryLoad = !ctx.getTreePath().isEmpty();
        var groupTreePath = isCategoryLoad ? ctx.getTreePath() : ctx.getTreePath().append(groupCategory);

        List<MySqlDatabase> databases = allDatabases.stream()
                .filter(database -> database.getCategory().is(groupCategory))
                .toList();

        // A category load focuses nothing; otherwise focus the selected database, falling back to the
        // connection's current database. Only the group that owns the focused database is expanded.
        Optional<String> selectedDbName = isCategoryLoad ? Optional.empty() : ctx.getPlatformInstance().getSelectedDatabase();
        Optional<String> databaseToFocus = isCategoryLoad
                ? Optional.empty()
                : selectedDbName.or(() -> readCurrentDatabaseSafely(ctx));
        // A group owns the focused database only if its system flag matches the name; e.g. when
        // the focused database is a system database, only SYSTEM_DATABASES is expanded and
        // DATABASES stays collapsed.
        boolean groupOwnsFocused = databaseToFocus
                .map(toFocus -> groupCategory.is(SYSTEM_DATABASES) == isSystemDatabase(toFocus))
                .orElse(false);

        GroupNode groupNode = groupOwnsFocused
                ? GroupNode.refreshableExpandedByDefaultWithCount(groupCategory, groupTreePath)
                : GroupNode.refreshableWithCount(groupCategory, groupTreePath);
        // The quoter and normalized target are obtained only when a focus match is possible;
        // otherwise they stay null and the loop does no comparisons.
        var quoter = groupOwnsFocused ? ctx.getReader().getConnectionSqlQuoter() : null;
        // orElseThrow cannot throw here, because groupOwnsFocused is true only when
        // databaseToFocus is present.
        var normalizedDatabaseToFocus = groupOwnsFocused
                ? normalizeMySqlIdentifierToCompare(databaseToFocus.orElseThrow(), quoter)
                : null;
        for (var db : databases) {
            var dbNode = DbObjectNode.lazy(db,
                    MySqlFqnTreePathUtil.appendMySqlTreePath(groupTreePath, db));
            if (normalizedDatabaseToFocus != null
                    && normalizeMySqlIdentifierToCompare(db.getObjectName(), quoter).equals(normalizedDatabaseToFocus)) {
                dbNode.setFocused(true);
                // Indexing is submitted only when the focus came from the selected database, not
                // from the current-database fallback, and only for browser trees.
                if (selectedDbName.isPresent() && ctx.getDbTreeType() == DbTreeType.BROWSER) {
                    submitBackgroundIndexing(db, ctx);
                }
            }
            groupNode.add(dbNode);
        }
        return groupNode;
    }

    private NodeBuilder database(MySqlDatabase db,
                                 EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        // The node uses the context path as is, since it is reached by refresh or lazy load of an
        // existing database path.
        var dbNode = DbObjectNode.refreshable(db, ctx.getTreePath());

        var childCategories = db.getCategory().is(SYSTEM_DATABASES)
                ? MYSQL_SYSTEM_DATABASE_CHILD_CATEGORIES
                : MYSQL_REGULAR_DATABASE_CHILD_CATEGORIES;
        // Child categories are lazy. Their counts come from a supplier that reads the object count
        // for this database's FQN, and the category set depends on whether the database is a
        // system one.
        getLazyCategoryBuilders(
                List.of(childCategories), () -> ctx.getReader().readObjectCountForDatabase(db.getFqn()), ctx.getTreePath(),
                log).forEach(dbNode::add);
        // Characteristics go after the lazy categories, so they are listed last.
        dbNode.add(databaseCharacteristics(db));

        // Begin loading objects in the database only when
        // this is browser (not navigator tree) and either this is a refresh
        // or there is no selected database that equals to this node
        if (ctx.getDbTreeType() == DbTreeType.BROWSER && isDatabaseBackgroundLoadingStillNeeded(db, ctx)) {
            submitBackgroundIndexing(db, ctx);
        }

        return dbNode;
    }

    /**
     * Returns true on refresh, when no database is selected, or when the selected name differs
     * after normalization; e.g. selected shop and node shop without refresh gives false.
     */
    private boolean isDatabaseBackgroundLoadingStillNeeded(MySqlDatabase db,
                                                           EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        // A refresh always needs the database to be indexed again.
        if (ctx.isRefresh()) {
            return true;
        }
        // Compare normalized identifiers using the connection's quoter.
        var quoter = ctx.getReader().getConnectionSqlQuoter();
        return ctx.getPlatformInstance().getSelectedDatabase()
                .map(selected -> !normalizeMySqlIdentifierToCompare(db.getObjectName(), quoter)
                        .equals(normalizeMySqlIdentifierToCompare(selected, quoter)))
                .orElse(true);
    }

    private void submitBackgroundIndexing(MySqlDatabase db,
                                          EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        // The task gets the database FQN and the platform instance and is submitted under the
        // context's connection context.
        platformBackgroundTaskService.submit(ctx.getConnectionContext(),
                new MySqlBackgroundObjectsInDatabaseIndexingTask(db.getFqn(), ctx.getPlatformInstance()));
    }

    /**
     * Static and connection-free: reads character set and collation from the already-loaded
     * properties into a group without a count.
     */
    private static NodeBuilder databaseCharacteristics(MySqlDatabase db) {
        MySqlDatabaseProperties props = db.getProperties();
        return GroupNode.withParentGroupWithoutCount("Characteristics", db.getCategory())
                .add(KeyValueNode.kv("Character set", props.getCharacterSet()),
                        KeyValueNode.kv("Collation", props.getCollation()));
    }

    // Reads the connection's current database; a failure is logged and results in no database to focus.
    private Optional<String> readCurrentDatabaseSafely(
            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        try {
            return ctx.getReader().readCurrentDatabase().map(DbObjectName::getName);
        } catch (Exception e) {
            log.warn("Failed to read the current database for connection-expand focusing", e);
            return Optional.empty();
        }
    }

    /**
     * Exposes the same generator instance that is shared with both helpers.
     */
    public MySqlExtraTextGenerator getExtraTextGenerator() {
        return extraTextGenerator;
    }
}
