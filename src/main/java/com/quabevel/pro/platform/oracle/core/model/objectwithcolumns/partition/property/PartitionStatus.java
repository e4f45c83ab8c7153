/*
 * Usability states, kept as status in OracleIndexPartitionInstanceProperties.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property;

/**
 * STATUS of an index (sub)partition in the data dictionary.
 */
public enum PartitionStatus {
    USABLE, UNUSABLE
}
