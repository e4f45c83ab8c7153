package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.external;

import java.util.List;

/**
 * One partition of an external table: its key values and where its files are.
 */
public record RedshiftExternalTablePartitionValue(List<String> values, String location) {
}
