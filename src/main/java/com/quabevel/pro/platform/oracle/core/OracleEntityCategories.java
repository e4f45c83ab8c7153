/*
 * Defines four Oracle-only tree categories for index partitioning. All four are non-indexable, use
 * the index icon, have depth ONE and belong to OraclePlatform.ORACLE. They come in pairs: a
 * grouping category whose singular and plural labels are the same, and a list category whose
 * labels differ in number.
 */
package com.quabevel.pro.platform.oracle.core;

import com.quabevel.pro.platform.commonapi.dbtree.icons.Icons;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.model.EntityCategoryDepth;

/**
 * Oracle's own tree categories: the partitioning group of an index and its (sub)partitions.
 */
public final class OracleEntityCategories {
    /**
     * OracleDbTreeTagManager passes all four of these categories to getCategoryTags. A category
     * added here gets no category tag unless it is added to that list as well.
     */
    public static final EntityCategory INDEX_PARTITION = EntityCategory.notIndexableCategory("INDEX_PARTITION",
            "Partitioning", "Partitioning", OraclePlatform.ORACLE, Icons.INDEX, EntityCategoryDepth.ONE);
    public static final EntityCategory INDEX_PARTITIONS = EntityCategory.notIndexableCategory("INDEX_PARTITIONS",
            "Partition", "Partitions", OraclePlatform.ORACLE, Icons.INDEX, EntityCategoryDepth.ONE);
    public static final EntityCategory INDEX_SUBPARTITION = EntityCategory.notIndexableCategory("INDEX_SUBPARTITION",
            "Subpartitioning", "Subpartitioning", OraclePlatform.ORACLE, Icons.INDEX, EntityCategoryDepth.ONE);
    public static final EntityCategory INDEX_SUBPARTITIONS = EntityCategory.notIndexableCategory(
            "INDEX_SUBPARTITIONS", "Subpartition", "Subpartitions", OraclePlatform.ORACLE, Icons.INDEX,
            EntityCategoryDepth.ONE);

    private OracleEntityCategories() {
    }
}
