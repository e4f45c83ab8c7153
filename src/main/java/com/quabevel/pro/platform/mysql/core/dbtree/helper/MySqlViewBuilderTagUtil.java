/*
 * Collects the tag keys that place one node category inside another in the MySQL tree, plus the
 * category tags for every supported MySQL category. There are three groups of keys: columns inside
 * each object-with-columns category; "Characteristics" inside the database, table, view,
 * constraint, index and trigger categories; and the constraint, index and trigger groups inside
 * user and system tables.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import static com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager.getCategoryInCategoriesTagKeys;
import static com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager.getCategoryTags;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.CHECK_CONSTRAINTS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.FOREIGN_KEYS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.INDEXES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.PRIMARY_KEYS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.REFERENCED_BY;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLE_COLUMNS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TRIGGERS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.UNIQUE_KEYS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.VIEWS;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.MYSQL_OBJECT_WITH_COLUMNS_CATEGORIES;
import static com.quabevel.pro.platform.mysql.core.MySqlEntityCategories.SUPPORTED_CATEGORIES;

import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;
import com.quabevel.pro.platform.commonapi.dbtree.tag.key.CategoryInCategoryTagKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A static utility class; the result is rebuilt from constants on each call.
 */
public final class MySqlViewBuilderTagUtil {

    private MySqlViewBuilderTagUtil() {
    }

    /**
     * Returns a new list on each call, so callers may modify it without affecting other callers.
     */
    public static Collection<CategoryInCategoryTagKey> getMySqlCategoryInCategoryTagKeys() {
        var result = new ArrayList<CategoryInCategoryTagKey>();

        // Matches the `TABLE_COLUMNS` group that the table and view builders add under each
        // object.
        result.addAll(getCategoryInCategoriesTagKeys(TABLE_COLUMNS, MYSQL_OBJECT_WITH_COLUMNS_CATEGORIES));

        // Covers every place where the tree builders attach a "Characteristics" group, including
        // the trigger characteristics group, which sits under `TRIGGERS`.
        result.addAll(getCategoryInCategoriesTagKeys("Characteristics",
                DATABASES, SYSTEM_DATABASES, TABLES, SYSTEM_TABLES, VIEWS, SYSTEM_VIEWS, PRIMARY_KEYS, UNIQUE_KEYS, FOREIGN_KEYS, REFERENCED_BY,
                INDEXES, CHECK_CONSTRAINTS, TRIGGERS));

        // Only tables get these child groups; views receive columns and characteristics only.
        result.addAll(getCategoryInCategoriesTagKeys(
                List.of(PRIMARY_KEYS, UNIQUE_KEYS, FOREIGN_KEYS, REFERENCED_BY, INDEXES, CHECK_CONSTRAINTS, TRIGGERS),
                TABLES, SYSTEM_TABLES));

        return result;
    }

    /**
     * Tags are derived from every category in `SUPPORTED_CATEGORIES`, so a category added to that
     * set is tagged here as well.
     */
    public static Collection<Tag> getMySqlCustomTags() {
        return getCategoryTags(SUPPORTED_CATEGORIES);
    }

}
