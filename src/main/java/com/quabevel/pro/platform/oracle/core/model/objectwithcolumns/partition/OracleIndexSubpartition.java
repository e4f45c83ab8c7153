/*
 * Immutable pair of an index subpartition's FQN and its per-subpartition properties.
 * OracleMetadataReader.readIndexSubpartitions returns these for one partition FQN, and
 * OracleExtraTextGenerator shows their row counts.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexSubpartitionInstanceProperties;

import lombok.Value;

/**
 * A subpartition of an index partition; its FQN ends with an INDEX_SUBPARTITIONS component.
 */
@Value
public class OracleIndexSubpartition implements DbObject {
    DbObjectFqn fqn;
    OracleIndexSubpartitionInstanceProperties properties;
}
