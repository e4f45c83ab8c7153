/*
 * Adds two Oracle reads to MetadataReader. Partitions are listed by index FQN and subpartitions by
 * partition FQN, so a caller reads the partitions first and passes each partition's FQN on to get
 * its subpartitions.
 */
package com.quabevel.pro.platform.oracle.infrastructure.oracle.reader;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexPartition;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexSubpartition;

import java.util.List;

/**
 * Oracle catalog reads the tree builders use.
 */
public interface OracleMetadataReader extends MetadataReader {

    List<OracleIndexPartition> readIndexPartitions(DbObjectFqn indexFqn);

    List<OracleIndexSubpartition> readIndexSubpartitions(DbObjectFqn indexPartitionFqn);
}
