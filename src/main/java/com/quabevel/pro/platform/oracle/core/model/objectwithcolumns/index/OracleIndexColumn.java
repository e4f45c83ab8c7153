/*
 * Immutable value linking an index column's name to its optional positions in the partition and
 * subpartition keys. The positions are boxed Integers, so they can be null.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.index;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A column of an index with its 1-based place in the partition and subpartition keys, null when it is not
 * part of them.
 */
@Value
public class OracleIndexColumn {
    DbObjectName columnName;
    @Nullable
    Integer partitionPosition;
    @Nullable
    Integer subpartitionPosition;
}
