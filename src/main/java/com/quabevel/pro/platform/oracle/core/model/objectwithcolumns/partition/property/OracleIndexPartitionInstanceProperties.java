/*
 * Immutable per-partition dictionary values, created through the Lombok builder. Fields the
 * builder never sets stay null, or false for composite.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * One index partition (ALL_IND_PARTITIONS).
 */
@Value
@Builder
public class OracleIndexPartitionInstanceProperties {
    PartitionStatus status;
    @Nullable
    Long rowNumber;
    boolean composite;
    @Nullable
    Integer subpartitionCount;
    @Nullable
    String highValue;
    @Nullable
    String tablespace;
    @Nullable
    String interval;
    @Nullable
    String compression;
    @Nullable
    String logging;
}
