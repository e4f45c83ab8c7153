/*
 * Immutable index-level partitioning scheme built with the Lombok builder. It covers the partition
 * and subpartition types, counts, default tablespace and logging, and interval and auto-list
 * settings. Builder fields that are never set end up null or false.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * How an index is partitioned (ALL_PART_INDEXES); the subpartition fields are null without subpartitioning.
 */
@Value
@Builder
public class OracleIndexPartitionProperties {
    boolean local;
    boolean prefixed;
    OraclePartitionType partitionType;
    Integer partitionCount;
    @Nullable
    String defaultTablespace;
    @Nullable
    String interval;
    boolean autolist;
    @Nullable
    String defaultLogging;
    @Nullable
    OraclePartitionType subpartitionType;
    @Nullable
    Integer defaultSubpartitionCount;
    @Nullable
    String subpartitionInterval;
    boolean subpartitionAutoList;
}
