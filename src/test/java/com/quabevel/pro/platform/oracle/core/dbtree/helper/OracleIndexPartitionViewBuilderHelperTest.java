/*
 * Checks how the index-partition helper turns Oracle index partitioning into tree nodes. The first
 * test feeds partitioning properties and index columns. It expects the partition key columns in
 * key order, then a subpartitioning group, a lazy partitions folder and characteristics, and it
 * expects no node at all when there are no properties. The second test builds one partition node
 * twice: under the partitions folder it stays lazy with only a row count, and under its own path
 * it gets its subpartitions and characteristics. One tag manager, built on one action manager, is
 * shared by the helper and every evaluation context.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.icons.key.ColumnIconKey;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.platform.core.dbtree.treepath.FqnTreePathUtil;
import com.quabevel.pro.platform.oracle.core.OracleEntityCategories;
import com.quabevel.pro.platform.oracle.core.OraclePlatformInstance;
import com.quabevel.pro.platform.oracle.core.dbtree.tag.OracleDbTreeTagManager;
import com.quabevel.pro.platform.oracle.core.dbtree.treeview.OracleExtraTextGenerator;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.column.OracleColumn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.index.OracleIndexColumn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexPartition;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexPartitionInstanceProperties;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexPartitionProperties;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OraclePartitionType;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.PartitionStatus;
import com.quabevel.pro.platform.oracle.infrastructure.oracle.reader.OracleMetadataReader;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OracleIndexPartitionViewBuilderHelperTest {
    /**
     * Schema HR, table SALES; the index and column FQNs below are appended to it, so they all
     * share one parent chain.
     */
    private static final DbObjectFqn TABLE_FQN = new DbObjectFqn(
            new FqnComponent(new DbObjectName("HR"), EntityCategory.SCHEMAS),
            new FqnComponent(new DbObjectName("SALES"), EntityCategory.TABLES));
    private static final DbObjectFqn INDEX_FQN =
            TABLE_FQN.append(new FqnComponent(new DbObjectName("SALES_IX"), EntityCategory.INDEXES));
    /**
     * A tree path holding only the indexes category, passed to the helper as the place where the
     * index sits; the partition paths in the second test are extended from it.
     */
    private static final TreePath INDEX_PATH = new TreePath(List.of())
            .append(EntityCategory.INDEXES);

    private final DbTreeNodeActionManager actionManager = new DbTreeNodeActionManager();
    /**
     * The same tag manager goes into the helper and into every context, so the tags the helper
     * asks for and those the context evaluates come from one instance.
     */
    private final OracleDbTreeTagManager tagManager = new OracleDbTreeTagManager(actionManager);
    private final OracleIndexPartitionViewBuilderHelper helper =
            new OracleIndexPartitionViewBuilderHelper(new OracleExtraTextGenerator(), tagManager);

    /**
     * Builds a browser-tree context for a given tree path; the other arguments are null, false or
     * default preferences, so between calls only the path differs, and the second test shows the
     * path decides how far the helper expands a node.
     */
    private EvalContext<OraclePlatformInstance, OracleMetadataReader, OracleExtraTextGenerator> context(
            TreePath treePath) {
        // The same mapper goes into the tree view and the context, so both map node ids alike; it
        // returns names unchanged.
        var mapper = new TreeNodeIdMapper(name -> name);
        return new EvalContext<>(null, null, new DbObjectsTreeView(mapper), DbTreeType.BROWSER, mapper, tagManager,
                new OracleExtraTextGenerator(), ViewBuilderPreferences.builder().build(), null, false, treePath);
    }

    /**
     * Makes a SALES column of type NUMBER with length 10 at the given ordinal position in the
     * table.
     */
    private static OracleColumn column(String name, int position) {
        return new OracleColumn(TABLE_FQN.append(new FqnComponent(new DbObjectName(name),
                EntityCategory.TABLE_COLUMNS)), position, new BaseDataType("NUMBER", 10L, null), false, null);
    }

    /**
     * Labels of a node's direct children in order, used to compare tree shapes.
     */
    private static List<String> labels(TreeNodeView<TreeEntityView, Long> node) {
        return node.getChildren().stream().map(child -> child.getValue().getLabel()).toList();
    }

    @Test
    void partitionedIndexShowsKeyColumnsSubpartitioningPartitionsAndCharacteristics() {
        // A local, range-partitioned index with 4 partitions, hash-subpartitioned with 8
        // subpartitions by default.
        var properties = OracleIndexPartitionProperties.builder()
                .local(true).partitionType(OraclePartitionType.RANGE).partitionCount(4)
                .subpartitionType(OraclePartitionType.HASH).defaultSubpartitionCount(8).build();
        // As the assertions show, the second argument orders partition key columns and the third
        // orders subpartition key columns: SOLD_ON at 1 comes before REGION at 2 under
        // partitioning, ID at 1 is the only subpartition key, and NOTE, with neither, appears
        // nowhere.
        var indexColumns = List.of(
                new OracleIndexColumn(new DbObjectName("REGION"), 2, null),
                new OracleIndexColumn(new DbObjectName("SOLD_ON"), 1, null),
                new OracleIndexColumn(new DbObjectName("ID"), null, 1),
                new OracleIndexColumn(new DbObjectName("NOTE"), null, null));
        // Table positions differ from key positions (REGION is 3 in the table but 2 in the key),
        // so the expected order proves that key order is used.
        var columns = List.of(column("ID", 1), column("SOLD_ON", 2), column("REGION", 3), column("NOTE", 4));

        // Every column gets the same icon key, and the tree is built with an empty-path context,
        // so only the shape of the partitioning node is checked.
        List<SpecTreeViewNode> built = helper.indexPartition(INDEX_FQN, properties, indexColumns,
                Map.of(INDEX_FQN, 4), columns, name -> new ColumnIconKey(false, false, true, false, true), true,
                INDEX_PATH).build(context(new TreePath(List.of())));

        var partitioning = built.getFirst();
        // Key columns come first, then the three groups in a fixed order.
        assertEquals(List.of("SOLD_ON", "REGION", "Subpartitioning", "Partitions", "Characteristics"),
                labels(partitioning));
        // Index 2 is Subpartitioning, right after the two key columns.
        var subpartitioning = partitioning.getChildren().get(2);
        assertEquals(List.of("ID", "Characteristics"), labels(subpartitioning));
        // Index 3 is the Partitions folder; it is lazy, so its partitions are not built here, but
        // it still carries a count of 4.
        var partitions = partitioning.getChildren().get(3).getValue();
        assertTrue(partitions.isLazy());
        assertEquals(4, partitions.getCount());
        // Without partitioning properties the helper returns null rather than an empty node, even
        // when key columns are given.
        assertNull(helper.indexPartition(INDEX_FQN, null, indexColumns, Map.of(), columns, name -> null, true,
                INDEX_PATH));
    }

    @Test
    void aPartitionLoadsItsDetailsOnlyWhenRefreshedItself() {
        // Partition P2024 under the SALES_IX index.
        var partitionFqn = INDEX_FQN.append(new FqnComponent(new DbObjectName("P2024"),
                OracleEntityCategories.INDEX_PARTITIONS));
        // An unusable composite partition with 1234567 rows and 8 subpartitions.
        var partition = new OracleIndexPartition(partitionFqn, OracleIndexPartitionInstanceProperties.builder()
                .status(PartitionStatus.UNUSABLE).rowNumber(1234567L).composite(true).subpartitionCount(8)
                .compression("ENABLED").build());
        // Path of the partitions folder under the index, where the partition shows up as one item
        // of a list.
        var listPath = INDEX_PATH.append(OracleEntityCategories.INDEX_PARTITIONS);

        // The context path is the folder, not the partition, so the node is built lazy and has no
        // children.
        var inList = helper.indexPartition(partition, context(listPath)).build(context(listPath)).getFirst();
        assertTrue(inList.getValue().isLazy());
        // The row count is shown with grouping separators: 1234567 becomes "1,234,567 rows".
        assertEquals("1,234,567 rows", inList.getValue().getExtraText());
        assertTrue(inList.getChildren().isEmpty());

        // Extends the folder path with P2024 itself, so the context points at this partition, as
        // when it is refreshed on its own.
        var partitionPath = FqnTreePathUtil.appendTreePath(listPath, new DbObjectName("P2024"),
                OracleEntityCategories.INDEX_PARTITIONS);
        // Built with its own path, the partition now expands into subpartitions and
        // characteristics.
        var refreshed = helper.indexPartition(partition, context(partitionPath)).build(context(partitionPath))
                .getFirst();
        assertEquals(List.of("Subpartitions", "Characteristics"), labels(refreshed));
        var characteristics = refreshed.getChildren().get(1);
        // Only containment is checked, so the characteristics may hold other entries in any order.
        assertTrue(labels(characteristics).containsAll(List.of("Status", "Number of rows", "Compression")));
    }
}
