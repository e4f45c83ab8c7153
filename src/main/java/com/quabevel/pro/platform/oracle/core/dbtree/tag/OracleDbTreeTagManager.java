/*
 * Sets up the Oracle tree tag manager by handing fixed tag data to BaseDbTreeTagManager. It
 * supplies one extra tag name for unusable index partitions, plus the category tags of schemas,
 * tables, columns, indexes and the four Oracle partition categories.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.tag;

import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.oracle.core.OracleEntityCategories;

import java.util.List;
import java.util.Set;

/**
 * Oracle tree tags: column icons come with a partition-key variant, index (sub)partitions have their own
 * category tags, and unusable index partitions are tagged.
 */
public class OracleDbTreeTagManager extends BaseDbTreeTagManager {
    /**
     * This string is passed to the base class as the only extra tag, so nodes must use this
     * constant's value to match it.
     */
    public static final String INDEX_PARTITION_UNUSABLE = "IndexPartitionUnusable";

    /**
     * Set.of throws IllegalArgumentException on duplicates, so each category may appear only once
     * in this list.
     */
    public OracleDbTreeTagManager(DbTreeNodeActionManager actionManager) {
        super(true, actionManager, Set.of(INDEX_PARTITION_UNUSABLE), List.of(), getCategoryTags(Set.of(
                EntityCategory.SCHEMAS, EntityCategory.TABLES, EntityCategory.TABLE_COLUMNS, EntityCategory.INDEXES,
                OracleEntityCategories.INDEX_PARTITION, OracleEntityCategories.INDEX_PARTITIONS,
                OracleEntityCategories.INDEX_SUBPARTITION, OracleEntityCategories.INDEX_SUBPARTITIONS)));
    }
}
