/*
 * Converts between a MySQL object's fully qualified name and the path that locates it in the
 * database tree, in both directions. mapFqnToTreePath walks the name components in order and puts
 * a bare category entry before each database or column-owner component. mapTreePathToFqn works
 * back from a path by keeping only its TreePathFqnComponent entries. Both directions pass
 * themselves to the shared FqnTreePathUtil helpers as callbacks, so names nested inside components
 * are converted recursively with the same MySQL rules. A path whose last entry is a column is
 * reduced to its database, column-owner and column components.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.treepath;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathComponent;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.fqn.FqnComponentWithExtraObject;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.core.dbtree.treepath.FqnTreePathUtil;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;

import java.util.ArrayList;
import java.util.List;

public final class MySqlFqnTreePathUtil {

    private MySqlFqnTreePathUtil() {}

    /**
     * Example: for components [d, o, x], where d and o fall in the database or column-owner sets
     * and x in neither, the path is [category(d), d, category(o), o, x].
     */
    public static TreePath mapFqnToTreePath(DbObjectFqn fqn) {
        var treeComponents = new ArrayList<TreePathComponent>();
        for (var fqnComponent : fqn.getComponents()) {
            // Only database and column-owner categories get this grouping entry; the column
            // category is excluded because isRefreshableCategory does not include it.
            if (isRefreshableCategory(fqnComponent.getCategory())) {
                treeComponents.add(new TreePathComponent(fqnComponent.getCategory()));
            }
            treeComponents.add(toMySqlTreePathComponent(fqnComponent));
        }
        return new TreePath(treeComponents);
    }

    /**
     * Passing mapFqnToTreePath as the callback makes any name nested in the component go through
     * the same category-insertion rules.
     */
    public static TreePathComponent toMySqlTreePathComponent(FqnComponent fqnComponent) {
        return FqnTreePathUtil.toTreePathComponent(fqnComponent, MySqlFqnTreePathUtil::mapFqnToTreePath);
    }

    /**
     * Entries that are not TreePathFqnComponent instances are dropped here; if none remain,
     * EMPTY_FQN is returned.
     */
    public static DbObjectFqn mapTreePathToFqn(TreePath treePath) {
        List<TreePathFqnComponent> fqnComponents = treePath.components.stream()
            .filter(TreePathFqnComponent.class::isInstance)
            .map(TreePathFqnComponent.class::cast)
            .toList();
        if (fqnComponents.isEmpty()) {
            return DbObjectFqn.EMPTY_FQN;
        }

        // Only the last remaining component decides whether the column reduction applies.
        EntityCategory category = fqnComponents.getLast().getCategory();
        if (category.is(EntityCategory.TABLE_COLUMNS)) {
            return getColumnFqn(fqnComponents);
        }

        // Otherwise every remaining component is converted in order, and nested paths recurse
        // through this method.
        return new DbObjectFqn(fqnComponents.stream()
            .map(comp -> FqnTreePathUtil.toFqnComponent(comp, MySqlFqnTreePathUtil::mapTreePathToFqn))
            .toList());
    }

    public static TreePath appendMySqlTreePath(TreePath parentTreePath, DbObject dbObject) {
        return FqnTreePathUtil.appendTreePath(parentTreePath, dbObject, MySqlFqnTreePathUtil::mapFqnToTreePath);
    }

    public static TreePath appendMySqlTreePath(TreePath parentTreePath, DbObject dbObject, Object extraObject) {
        return FqnTreePathUtil.appendTreePath(parentTreePath, dbObject, extraObject, MySqlFqnTreePathUtil::mapFqnToTreePath);
    }

    /**
     * Keeps only database, column-owner and column components, so any other level between them
     * drops out. For example, [d, y, o, c], where y is in none of those sets, becomes [d, o, c].
     */
    private static DbObjectFqn getColumnFqn(List<TreePathFqnComponent> treeComponents) {
        // Remove unrelated components
        return new DbObjectFqn(treeComponents.stream()
            .filter(component -> isRelevantForColumns(component.getCategory()))
            .map(component -> FqnTreePathUtil.toFqnComponent(component, MySqlFqnTreePathUtil::mapTreePathToFqn))
            .map(MySqlFqnTreePathUtil::removeColumnExtraObject)
            .toList()
        );
    }

    /**
     * Only a column component that carries an extra object is rebuilt as a plain FqnComponent from
     * its name and category; every other component, including owners with extra objects, is
     * returned as it is.
     */
    private static FqnComponent removeColumnExtraObject(FqnComponent fqnComponent) {
        if (fqnComponent instanceof FqnComponentWithExtraObject
            fqnComponentWithExtraObject && fqnComponentWithExtraObject.getCategory().is(EntityCategory.TABLE_COLUMNS)
        ) {
            return new FqnComponent(
                fqnComponentWithExtraObject.getObjectName(),
                fqnComponentWithExtraObject.getCategory()
            );
        }
        return fqnComponent;
    }

    private static boolean isRelevantForColumns(EntityCategory category) {
        return MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET.contains(category)
            || MySqlEntityCategories.MYSQL_OBJECT_WITH_COLUMNS_CATEGORY_SET.contains(category)
            || category.is(EntityCategory.TABLE_COLUMNS);
    }

    /**
     * This uses the same sets as isRelevantForColumns but without the column category.
     */
    private static boolean isRefreshableCategory(EntityCategory category) {
        return MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET.contains(category)
            || MySqlEntityCategories.MYSQL_OBJECT_WITH_COLUMNS_CATEGORY_SET.contains(category);
    }
}
