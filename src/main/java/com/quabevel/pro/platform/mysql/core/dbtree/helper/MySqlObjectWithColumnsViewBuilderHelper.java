/*
 * Builds the tree nodes for MySQL tables and views. The `tables` and `views` methods produce a
 * counted group for a database, and each object node in it stays lazy. Only when the context's
 * tree path itself points at a table or view does that node load its children through the
 * context's reader. For a table the children are columns, constraint and index groups, triggers
 * and characteristics; for a view they are columns and characteristics only. The constraint, index
 * and trigger reads are wrapped in `Try`, so a failure there becomes an error group and the rest
 * of the table node is still built. The column read is not wrapped.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import static com.quabevel.pro.platform.api.dbtree.node.DbObjectNode.withExtraTextAndCategoryTag;
import static com.quabevel.pro.platform.api.dbtree.node.KeyValueNode.kv;
import static com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil.appendMySqlTreePath;
import static com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil.mapTreePathToFqn;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.api.dbtree.treeview.LazyStatus;
import com.quabevel.pro.platform.api.dbtree.treeview.RefreshableStatus;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlTableProperties;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlViewProperties;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;

import io.vavr.control.Try;

import java.util.List;

/**
 * Stateless apart from its collaborators, so one instance can build nodes for any number of tables
 * and views.
 */
public class MySqlObjectWithColumnsViewBuilderHelper {

    /**
     * Supplies the extra text shown next to each column. The constructor also hands it to both
     * sub-helpers.
     */
    private final MySqlExtraTextGenerator extraTextGenerator;
    /**
     * Resolves the tag for each column node. It is shared with the constraint and index helper so
     * both use the same tag source.
     */
    private final BaseDbTreeTagManager tagManager;
    /**
     * Created here rather than injected, so it always shares this helper's generator and tag
     * manager.
     */
    private final MySqlConstraintAndIndexViewBuilderHelper constraintAndIndexHelper;
    private final MySqlTriggerViewBuilderHelper triggerHelper;

    public MySqlObjectWithColumnsViewBuilderHelper(final MySqlExtraTextGenerator extraTextGenerator,
                                             final BaseDbTreeTagManager tagManager) {
        this.extraTextGenerator = extraTextGenerator;
        this.tagManager = tagManager;
        this.constraintAndIndexHelper = new MySqlConstraintAndIndexViewBuilderHelper(extraTextGenerator, tagManager);
        this.triggerHelper = new MySqlTriggerViewBuilderHelper(extraTextGenerator);
    }

    /**
     * Lists every table of the database named by the context's tree path. Here the context path is
     * the group path, not a table path, so each `table` call returns a lazy node with the table
     * appended to that path.
     */
    public NodeBuilder tables(EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        return GroupNode.refreshableWithCount(ctx.getTreePath().getCategory(), ctx.getTreePath())
                .add(ctx.getReader().readTablesForDatabase(mapTreePathToFqn(ctx.getTreePath())).stream()
                        .map(table -> table(table, ctx))
                        .toArray(NodeBuilder[]::new));
    }

    /**
     * Same as `tables` but for views. Each child node is built by `view`, so it is lazy unless the
     * context path is itself a view path.
     */
    public NodeBuilder views(EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        return GroupNode.refreshableWithCount(ctx.getTreePath().getCategory(), ctx.getTreePath())
                .add(ctx.getReader().readViewsForDatabase(mapTreePathToFqn(ctx.getTreePath())).stream()
                        .map(view -> view(view, ctx))
                        .toArray(NodeBuilder[]::new));
    }

    public NodeBuilder table(MySqlTable table,
                             EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        // When the table itself is the refreshed tree path, its children are loaded right away.
        boolean isDirectRefresh = ctx.getTreePath().isObject(MySqlEntityCategories.MYSQL_TABLE_CATEGORIES);
        // On a direct refresh the context path already identifies this table; appending the table
        // again would nest it under itself.
        var tableTreePath = isDirectRefresh ? ctx.getTreePath()
                : appendMySqlTreePath(ctx.getTreePath(), table);
        // A lazy node has no children yet, and the tree fills them in when the table path is later
        // refreshed directly.
        var tableNode = DbObjectNode.builder()
                .dbObject(table)
                .lazy(isDirectRefresh ? LazyStatus.LOADED : LazyStatus.LAZY)
                .refreshable(RefreshableStatus.REFRESHABLE)
                .sqlFqn(true)
                .treePath(tableTreePath)
                .build();

        if (isDirectRefresh) {
            // Not wrapped in `Try`, so a failure to read the columns propagates and no table node
            // is returned.
            List<MySqlColumn> columns = ctx.getReader().readObjectColumns(table.getFqn());

            // If reading the constraints and indexes fails, an error group is shown instead of the
            // constraint and index nodes.
            final Try<MySqlTableConstraintsAndIndexes> tryConstraintsAndIndexes =
                    Try.of(() -> ctx.getReader().readConstraintsAndIndexes(table.getFqn()));

            // When the constraint read succeeds, the column tags are keyed from the constraint
            // data. When it fails, the simple provider is used so the columns still get tags.
            var columnTagKeyProvider = tryConstraintsAndIndexes.map(MySqlColumnTagKeyProvider::of)
                    .getOrElse(MySqlColumnTagKeyProvider.SIMPLE_COLUMN_TAG_KEY_PROVIDER);

            // Columns are added first, which puts them ahead of the constraint, trigger and
            // characteristics groups under the table.
            tableNode.add(columns(table.getCategory(), columns, columnTagKeyProvider, tableTreePath));

            // Reuses the same `Try` and the already-read columns, so constraints and indexes are
            // read only once per refresh.
            List<NodeBuilder> constraintAndIndexNodes = tryConstraintsAndIndexes
                    .map(constraintsAndIndexes -> constraintAndIndexHelper.constraintAndIndexNodes(table.getCategory(),
                            columns, constraintsAndIndexes, columnTagKeyProvider, tableTreePath))
                    .getOrElseGet(error -> constraintAndIndexHelper.constraintAndIndexErrorNodes(table.getCategory(), error));
            constraintAndIndexNodes.forEach(tableNode::add);

            // Trigger failures are isolated in the same way: a `TRIGGERS` error group replaces the
            // trigger list and the table node is still returned.
            var triggerGroupNode = Try.of(() -> ctx.getReader().readTriggersForTable(table.getFqn()))
                    .map(triggers -> triggerHelper.triggers(table.getCategory(), triggers, tableTreePath))
                    .getOrElseGet(error -> GroupNode.withParentGroupAndErrorWithoutCount(EntityCategory.TRIGGERS, table.getCategory(), error));

            tableNode.add(triggerGroupNode);
            // Characteristics are added last, after the column, constraint and trigger groups.
            tableNode.add(tableCharacteristics(table));
        }

        return tableNode;
    }

    /**
     * Mirrors `table`, but a view gets no constraint or trigger read. Its columns always use the
     * simple tag key provider.
     */
    public NodeBuilder view(MySqlView view,
                            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        boolean isDirectRefresh = ctx.getTreePath().isObject(MySqlEntityCategories.MYSQL_VIEW_CATEGORIES);
        var viewTreePath = isDirectRefresh ? ctx.getTreePath()
                : appendMySqlTreePath(ctx.getTreePath(), view);
        var viewNode = DbObjectNode.builder()
                .dbObject(view)
                .lazy(isDirectRefresh ? LazyStatus.LOADED : LazyStatus.LAZY)
                .refreshable(RefreshableStatus.REFRESHABLE)
                .sqlFqn(true)
                .treePath(viewTreePath)
                .build();

        if (isDirectRefresh) {
            viewNode.add(columns(view.getCategory(), ctx.getReader().readObjectColumns(view.getFqn()),
                    MySqlColumnTagKeyProvider.SIMPLE_COLUMN_TAG_KEY_PROVIDER, viewTreePath)
            );
            // `viewCharacteristics` returns null when the view has no properties, and that null is
            // passed to `add` as is.
            viewNode.add(viewCharacteristics(view));
        }

        return viewNode;
    }

    /**
     * Adds one child per column, in list order, under a counted `TABLE_COLUMNS` group placed under
     * the parent's category. An empty list gives an empty group. Each column's path is the parent
     * path plus the column.
     */
    private NodeBuilder columns(EntityCategory parentCategory, List<MySqlColumn> columns, MySqlColumnTagKeyProvider columnTagKeyProvider,
                                TreePath parentTreePath) {
        final var columnsNode = GroupNode.withParentGroupWithCount(EntityCategory.TABLE_COLUMNS, parentCategory);

        for (var column : columns) {
            columnsNode.add(withExtraTextAndCategoryTag(column,
                    extraTextGenerator.getColumnExtraText(column),
                    columnTag(column, columnTagKeyProvider),
                    appendMySqlTreePath(parentTreePath, column))
            );
        }

        return columnsNode;
    }

    /**
     * Table properties are read without a null check, unlike the view variant below.
     */
    private static NodeBuilder tableCharacteristics(MySqlTable table) {
        MySqlTableProperties props = table.getProperties();
        return GroupNode.withParentGroupWithoutCount("Characteristics", table.getCategory())
                .add(
                        kv("Engine", props.getEngine()),
                        kv("Collation", props.getCollation()),
                        kv("Description", table.getDescription()),
                        kv("Created", props.getCreateTime())
                );
    }

    private static NodeBuilder viewCharacteristics(MySqlView view) {
        MySqlViewProperties props = view.getProperties();
        // Returning null here makes the caller pass null to `add` instead of a group.
        if (props == null) return null;
        return GroupNode.withParentGroupWithoutCount("Characteristics", view.getCategory())
                .add(
                        kv("Definition", props.getDefinition()),
                        kv("Definer", props.getDefiner()),
                        kv("SQL security", props.getSqlSecurity())
                );
    }

    /**
     * The provider turns the column's object name into a tag key, and the tag manager returns an
     * existing tag for it, either by category or by that key.
     */
    private Tag columnTag(MySqlColumn column, MySqlColumnTagKeyProvider columnTagKeyProvider) {
        return tagManager.getExistingTagForCategoryOrKey(columnTagKeyProvider.getColumnTagKey(column.getFqn().getObjectNameOrThrow()));
    }
}
