/*
 * Defines kinds of objects as a fixed set of standard constants plus categories that plug-ins
 * create. Each category carries display names, an icon, how many consecutive levels it may take in
 * a path, and the standard category its objects are indexed as. Standard constants always take one
 * level and are indexed either as themselves or not at all. Plug-in categories choose their index
 * category or their depth through two factory methods. equals is not overridden, so every
 * comparison, including is, uses identity.
 */
package com.quabevel.pro.platform.commonapi.model;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.commonapi.dbtree.icons.Icons;
import com.quabevel.pro.platform.commonapi.tree.IdInfo;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;

/**
 * A kind of database object (tables, columns, ...). The standard categories are shared by all
 * platforms; a plug-in adds its own through the factories. Instances are compared by identity.
 */
@Getter
public final class EntityCategory implements IdInfo<String> {
    /**
     * The last argument decides indexing. It is false here, so servers are never indexed;
     * databases, schemas, tables, views and columns pass true.
     */
    public static final EntityCategory SERVERS = standard("SERVERS", "Server", "Server", Icons.SERVER, false);
    public static final EntityCategory DATABASES = standard("DATABASES", "Database", "Databases", Icons.DATABASE, true);
    public static final EntityCategory SYSTEM_DATABASES =
            standard("SYSTEM_DATABASES", "System database", "System databases", Icons.DATABASE, true);
    public static final EntityCategory SCHEMAS = standard("SCHEMAS", "Schema", "Schemas", Icons.SCHEMA, true);
    public static final EntityCategory TABLES = standard("TABLES", "Table", "Tables", Icons.TABLE, true);
    public static final EntityCategory SYSTEM_TABLES =
            standard("SYSTEM_TABLES", "System table", "System tables", Icons.TABLE, true);
    public static final EntityCategory VIEWS = standard("VIEWS", "View", "Views", Icons.VIEW, true);
    public static final EntityCategory SYSTEM_VIEWS =
            standard("SYSTEM_VIEWS", "System view", "System views", Icons.VIEW, true);
    public static final EntityCategory MATERIALIZED_VIEWS =
            standard("MATERIALIZED_VIEWS", "Materialized view", "Materialized views", Icons.VIEW, true);
    public static final EntityCategory SYSTEM_MATERIALIZED_VIEWS =
            standard("SYSTEM_MATERIALIZED_VIEWS", "System materialized view", "System materialized views", Icons.VIEW, true);
    public static final EntityCategory TABLE_COLUMNS = standard("TABLE_COLUMNS", "Column", "Columns", Icons.COLUMN, true);
    /**
     * Primary keys, unique keys, referenced-by, indexes, check constraints and triggers pass
     * false; foreign keys pass true.
     */
    public static final EntityCategory PRIMARY_KEYS =
            standard("PRIMARY_KEYS", "Primary key", "Primary keys", Icons.KEY, false);
    public static final EntityCategory UNIQUE_KEYS = standard("UNIQUE_KEYS", "Unique key", "Unique keys", Icons.KEY, false);
    public static final EntityCategory FOREIGN_KEYS =
            standard("FOREIGN_KEYS", "Foreign key", "Foreign keys", Icons.KEY, true);
    public static final EntityCategory REFERENCED_BY =
            standard("REFERENCED_BY", "Referenced by", "Referenced by", Icons.KEY, false);
    public static final EntityCategory INDEXES = standard("INDEXES", "Index", "Indexes", Icons.INDEX, false);
    public static final EntityCategory CHECK_CONSTRAINTS =
            standard("CHECK_CONSTRAINTS", "Check constraint", "Check constraints", Icons.CHECK, false);
    public static final EntityCategory TRIGGERS = standard("TRIGGERS", "Trigger", "Triggers", Icons.TRIGGER, false);

    /**
     * Groups to test against, as in category.is(TABLE_CATEGORIES); as arrays, they fit the varargs
     * parameter directly.
     */
    public static final EntityCategory[] TABLE_CATEGORIES = {TABLES, SYSTEM_TABLES};
    public static final EntityCategory[] VIEW_CATEGORIES =
            {VIEWS, SYSTEM_VIEWS, MATERIALIZED_VIEWS, SYSTEM_MATERIALIZED_VIEWS};

    private final String id;
    private final String name;
    private final String pluralName;
    private final IconSet iconSet;
    /**
     * ONE for every standard category; only notIndexableCategory can set another value.
     */
    private final EntityCategoryDepth depth;
    // The standard category a plug-in category is indexed as; null when objects of it are not indexed.
    private final EntityCategory indexCategory;

    /**
     * Used by the plug-in factories, which set the depth and the index category directly.
     */
    private EntityCategory(String id, String name, String pluralName, IconSet iconSet, EntityCategoryDepth depth,
            EntityCategory indexCategory) {
        this.id = id;
        this.name = name;
        this.pluralName = pluralName;
        this.iconSet = iconSet;
        this.depth = depth;
        this.indexCategory = indexCategory;
    }

    private EntityCategory(String id, String name, String pluralName, IconSet iconSet, boolean indexable) {
        this.id = id;
        this.name = name;
        this.pluralName = pluralName;
        this.iconSet = iconSet;
        this.depth = EntityCategoryDepth.ONE;
        // Pointing at itself makes getIndexCategory of TABLES return TABLES. PRIMARY_KEYS gets
        // null and so is not indexable.
        this.indexCategory = indexable ? this : null;
    }

    private static EntityCategory standard(String id, String name, String pluralName, IconSet iconSet, boolean indexable) {
        return new EntityCategory(id, name, pluralName, iconSet, indexable);
    }

    /**
     * A plug-in category whose objects are indexed as objects of {@code indexCategory}. The platform
     * only documents the owner: categories are told apart by identity.
     */
    public static EntityCategory indexableCategory(String id, String name, String pluralName, Platform platform,
            IconSet iconSet, EntityCategory indexCategory) {
        // The depth is fixed at ONE and indexCategory is stored as given; passing null would give
        // a category that is not indexable.
        return new EntityCategory(id, name, pluralName, iconSet, EntityCategoryDepth.ONE, indexCategory);
    }

    public static EntityCategory notIndexableCategory(String id, String name, String pluralName, Platform platform,
            IconSet iconSet, EntityCategoryDepth depth) {
        // Never indexable. The depth given may be ZERO_OR_MORE, letting a path hold several
        // consecutive levels of this category, such as nested folders.
        return new EntityCategory(id, name, pluralName, iconSet, depth, null);
    }

    public boolean is(EntityCategory... categories) {
        // Uses ==, so a plug-in category with the same id as a standard one still does not match
        // it. With no arguments the result is false.
        return Arrays.stream(categories).anyMatch(category -> category == this);
    }

    public boolean isIndexable() {
        return indexCategory != null;
    }

    public Optional<EntityCategory> getIndexCategory() {
        return Optional.ofNullable(indexCategory);
    }

    @Override
    public String toString() {
        // The id is the string form; CategoryInCategoryTagKey relies on this when a category is
        // the group.
        return id;
    }
}
