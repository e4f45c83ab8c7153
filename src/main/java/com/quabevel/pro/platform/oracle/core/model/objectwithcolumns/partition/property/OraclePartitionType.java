/*
 * Partitioning methods; toUi shows these as, for example, "Hash" for HASH.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property;

/**
 * PARTITIONING_TYPE / SUBPARTITIONING_TYPE of a partitioned object.
 */
public enum OraclePartitionType {
    RANGE, LIST, HASH, SYSTEM, REFERENCE
}
