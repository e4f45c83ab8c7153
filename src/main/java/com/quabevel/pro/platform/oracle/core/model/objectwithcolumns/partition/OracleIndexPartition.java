/*
 * Immutable pair of an index partition's FQN and its per-partition properties.
 * OracleMetadataReader.readIndexPartitions returns a list of these, and OracleExtraTextGenerator
 * reads their row counts.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexPartitionInstanceProperties;

import lombok.Value;

/**
 * A partition of an index; its FQN ends with an INDEX_PARTITIONS component.
 */
@Value
public class OracleIndexPartition implements DbObject {
    DbObjectFqn fqn;
    OracleIndexPartitionInstanceProperties properties;
}
