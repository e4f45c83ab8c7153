/*
 * Adds row-count texts for Oracle index partitions and subpartitions to the base extra-text
 * generator. Both methods read the rowNumber property and share one formatter.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.treeview;

import com.quabevel.pro.platform.commonapi.util.FormatUtil;
import com.quabevel.pro.platform.core.dbtree.treeview.BaseExtraTextGenerator;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexPartition;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexSubpartition;

/**
 * Oracle extra texts: a (sub)partition shows its row count.
 */
public class OracleExtraTextGenerator extends BaseExtraTextGenerator {

    public String getIndexPartitionExtraText(OracleIndexPartition partition) {
        return rows(partition.getProperties().getRowNumber());
    }

    public String getIndexSubpartitionExtraText(OracleIndexSubpartition subpartition) {
        return rows(subpartition.getProperties().getRowNumber());
    }

    /**
     * A null count returns null instead of text. Otherwise the count, for example 1234567, is
     * formatted with thousand separators and followed by " rows".
     */
    private static String rows(Long rowNumber) {
        return rowNumber == null ? null : FormatUtil.formatWithThousandSeparators(rowNumber) + " rows";
    }
}
