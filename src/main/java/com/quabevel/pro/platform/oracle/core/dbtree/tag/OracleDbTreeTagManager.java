package com.quabevel.pro.platform.oracle.core.dbtree.tag;

import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;

import java.util.List;
import java.util.Set;

/**
 * Oracle tree tags: column icons come with a partition-key variant, and unusable index partitions are tagged.
 */
public class OracleDbTreeTagManager extends BaseDbTreeTagManager {
    public static final String INDEX_PARTITION_UNUSABLE = "IndexPartitionUnusable";

    public OracleDbTreeTagManager(DbTreeNodeActionManager actionManager) {
        super(true, actionManager, Set.of(INDEX_PARTITION_UNUSABLE), List.of(), List.of());
    }
}
