/*
 * Declares the MySQL browsing tree of entity categories and the fixed category groups used
 * alongside it. CATEGORY_TREE nests servers over regular and system databases, each over tables
 * and views. Tables carry columns, keys, indexes, referrers, check constraints and triggers, while
 * views carry only columns. The supported-category set and the per-dot-level paths are computed
 * from the tree during static initialisation, so they must stay declared after it, or they would
 * read a null tree.
 */
package com.quabevel.pro.platform.mysql.core;

import com.quabevel.pro.platform.commonapi.dbtree.util.CategoryTreeUtil;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.IdInfoTreeBuilder;
import com.quabevel.pro.platform.commonapi.tree.TreeView;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.quabevel.pro.platform.commonapi.model.EntityCategory.*;

public final class MySqlEntityCategories {

    /**
     * Each startParent is paired with a finishParent naming the same category, and the indentation
     * mirrors the nesting. The same category, such as TABLE_COLUMNS, occurs under four different
     * parents.
     */
    public static final TreeView<EntityCategory, String> CATEGORY_TREE = new IdInfoTreeBuilder<EntityCategory, String>()
        .startParent(SERVERS)
            .startParent(DATABASES)
                .startParent(TABLES)
                    .addChildren(TABLE_COLUMNS, PRIMARY_KEYS, UNIQUE_KEYS, FOREIGN_KEYS, REFERENCED_BY, INDEXES, CHECK_CONSTRAINTS, TRIGGERS)
                .finishParent(TABLES)
                .addParentWithChildren(VIEWS, TABLE_COLUMNS)
            .finishParent(DATABASES)
            .startParent(SYSTEM_DATABASES)
                .startParent(SYSTEM_TABLES)
                    .addChildren(TABLE_COLUMNS, PRIMARY_KEYS, UNIQUE_KEYS, FOREIGN_KEYS, REFERENCED_BY, INDEXES, CHECK_CONSTRAINTS, TRIGGERS)
                .finishParent(SYSTEM_TABLES)
                .addParentWithChildren(SYSTEM_VIEWS, TABLE_COLUMNS)
            .finishParent(SYSTEM_DATABASES)
        .finishParent(SERVERS)
        .build();

    public static final Set<EntityCategory> SUPPORTED_CATEGORIES = CategoryTreeUtil.getSupportedCategories(CATEGORY_TREE);

    public static final Map<Integer, List<FqnPath>> PATHS_BY_DOT_LEVEL = CategoryTreeUtil.getPathsByDotLevel(CATEGORY_TREE);

    //Base categories with columns
    public static final EntityCategory[] MYSQL_OBJECT_WITH_COLUMNS_CATEGORIES = {TABLES, VIEWS, SYSTEM_TABLES, SYSTEM_VIEWS};
    /**
     * Set.of throws IllegalArgumentException on a duplicate element, so each array turned into a
     * set in this class must list a category only once, or class initialisation fails.
     */
    public static final Set<EntityCategory> MYSQL_OBJECT_WITH_COLUMNS_CATEGORY_SET = Set.of(MYSQL_OBJECT_WITH_COLUMNS_CATEGORIES);
    /**
     * Only the non-system tables and views, unlike the array above.
     */
    public static final EntityCategory[] MYSQL_REGULAR_OBJECT_WITH_COLUMNS_CATEGORIES = {TABLES, VIEWS};

    //Base database categories.
    public static final EntityCategory[] MYSQL_DATABASE_CATEGORIES = {DATABASES, SYSTEM_DATABASES};
    public static final Set<EntityCategory> MYSQL_DATABASE_CATEGORY_SET = Set.of(MYSQL_DATABASE_CATEGORIES);

    //Base table categories.
    public static final EntityCategory[] MYSQL_TABLE_CATEGORIES = {TABLES, SYSTEM_TABLES};
    public static final Set<EntityCategory> MYSQL_TABLE_CATEGORY_SET = Set.of(MYSQL_TABLE_CATEGORIES);

    //Base view categories.
    public static final EntityCategory[] MYSQL_VIEW_CATEGORIES = {VIEWS, SYSTEM_VIEWS};
    public static final Set<EntityCategory> MYSQL_VIEW_CATEGORY_SET = Set.of(MYSQL_VIEW_CATEGORIES);

    //Base table and view child categories.
    public static final EntityCategory[] MYSQL_REGULAR_DATABASE_CHILD_CATEGORIES = {TABLES, VIEWS};
    /**
     * System counterpart of the regular list above, in the same table-then-view order.
     */
    public static final EntityCategory[] MYSQL_SYSTEM_DATABASE_CHILD_CATEGORIES = {SYSTEM_TABLES, SYSTEM_VIEWS};

    //MySQL Constraint Categories
    public static final EntityCategory[] MYSQL_CONSTRAINT_AND_INDEX_CATEGORIES = {
        PRIMARY_KEYS,
        UNIQUE_KEYS,
        INDEXES,
        FOREIGN_KEYS,
        REFERENCED_BY,
        CHECK_CONSTRAINTS
    };

    private MySqlEntityCategories() {
    }

}
