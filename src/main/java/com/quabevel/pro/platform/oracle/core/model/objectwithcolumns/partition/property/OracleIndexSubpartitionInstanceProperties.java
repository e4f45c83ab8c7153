/*
 * Immutable per-subpartition dictionary values built with the Lombok builder. Every field may be
 * null; unlike a partition, a subpartition has no status or subpartition count.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * One index subpartition (ALL_IND_SUBPARTITIONS).
 */
@Value
@Builder
public class OracleIndexSubpartitionInstanceProperties {
    @Nullable
    Long rowNumber;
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
