/*
 * Builds the Oracle database-tree nodes that describe how an index is partitioned: the
 * partition-key columns, an optional subpartition group, a lazily loaded list of partitions and
 * the partitioning characteristics. The first indexPartition overload produces the static group
 * under an index, and the lazy groups it creates are later filled through indexPartitions and
 * indexSubpartitions. Those read the partitions of the FQN mapped from the context tree path and
 * hand each one to the per-object builders. The two injected collaborators are shared by every
 * builder method: the extra-text generator supplies the grey suffix text and the tag manager
 * resolves column tags.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.helper;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.KeyValueNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.api.dbtree.treeview.LazyStatus;
import com.quabevel.pro.platform.api.dbtree.treeview.RefreshableStatus;
import com.quabevel.pro.platform.api.model.ColumnUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.icons.key.ColumnIconKey;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.util.FormatUtil;
import com.quabevel.pro.platform.core.dbtree.treepath.FqnTreePathUtil;
import com.quabevel.pro.platform.oracle.core.OracleEntityCategories;
import com.quabevel.pro.platform.oracle.core.OraclePlatformInstance;
import com.quabevel.pro.platform.oracle.core.dbtree.tag.OracleDbTreeTagManager;
import com.quabevel.pro.platform.oracle.core.dbtree.treepath.OracleFqnTreePathUtil;
import com.quabevel.pro.platform.oracle.core.dbtree.treeview.OracleExtraTextGenerator;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.column.OracleColumn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.index.OracleIndexColumn;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexPartition;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.OracleIndexSubpartition;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexPartitionInstanceProperties;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexPartitionProperties;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.OracleIndexSubpartitionInstanceProperties;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.partition.property.PartitionStatus;
import com.quabevel.pro.platform.oracle.infrastructure.oracle.reader.OracleMetadataReader;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are injected through the generated constructor in declaration order, extra-text generator
 * first and tag manager second. Only the instance builders use them; lazyPartitions and
 * partitionCharacteristics are static and need no state.
 */
@AllArgsConstructor
public final class OracleIndexPartitionViewBuilderHelper {

    private static final Logger log = LoggerFactory.getLogger(OracleIndexPartitionViewBuilderHelper.class);

    private OracleExtraTextGenerator extraTextGenerator;
    private OracleDbTreeTagManager tagManager;

    /**
     * Returns null when the index has no partitioning properties, so callers get no node rather
     * than an empty group. Otherwise every child built here gets a tree path under indexPath plus
     * INDEX_PARTITION, which keeps the paths of the key columns, the subpartition group and the
     * lazy partition list stable between refreshes.
     */
    public NodeBuilder indexPartition(DbObjectFqn indexFqn, OracleIndexPartitionProperties indexPartitionProperties, List<OracleIndexColumn> indexColumns,
                                      Map<DbObjectFqn, Integer> indexPartitionEntityCountByIndexFqn, List<OracleColumn> columnFromParentWithTag,
                                      Function<DbObjectName, ColumnIconKey> columnTagKeySupplier, boolean areColumnsModifiable, TreePath indexPath) {
        if (indexPartitionProperties == null) {
            return null;
        }

        var indexPartitionPath = indexPath.append(OracleEntityCategories.INDEX_PARTITION);

        final var indexPartition = GroupNode.builder()
                .group(OracleEntityCategories.INDEX_PARTITION)
                .treePath(indexPartitionPath)
                .build();

        // Only index columns with a partition position belong to the partitioning key, and they
        // are ordered by that position. For example, columns A at position 2, B with no position
        // and C at position 1 yield C then A, and B is dropped.
        var partitionColumns = indexColumns.stream()
                .filter(indexColumn -> indexColumn.getPartitionPosition() != null)
                .sorted(Comparator.comparing(OracleIndexColumn::getPartitionPosition))
                .toList();
        for (OracleIndexColumn col : partitionColumns) {
            // Each column is resolved by name against the parent's tagged columns so the node
            // carries the parent column's data. The key position is passed along so it becomes
            // part of the column's tree path.
            indexPartition.add(partitionColumnNode(col.getPartitionPosition(), ColumnUtil.getColumnForName(col.getColumnName(), columnFromParentWithTag,
                    indexFqn), columnTagKeySupplier, areColumnsModifiable, indexPartitionPath));
        }

        // The subpartition group exists only when a subpartition type is set. It is expanded by
        // default and lists the subpartition-key columns, ordered by subpartition position exactly
        // as the partition keys are above.
        if (indexPartitionProperties.getSubpartitionType() != null) {
            var indexSubpartitionPath = indexPartitionPath.append(OracleEntityCategories.INDEX_SUBPARTITION);

            final var subpartitionIndexPartition = GroupNode.builder()
                    .group(OracleEntityCategories.INDEX_SUBPARTITION)
                    .expandByDefault(true)
                    .treePath(indexSubpartitionPath)
                    .build();

            var subpartitionColumns = indexColumns.stream()
                    .filter(indexColumn -> indexColumn.getSubpartitionPosition() != null)
                    .sorted(Comparator.comparing(OracleIndexColumn::getSubpartitionPosition))
                    .toList();
            for (OracleIndexColumn col : subpartitionColumns) {
                subpartitionIndexPartition.add(partitionColumnNode(col.getSubpartitionPosition(), ColumnUtil.getColumnForName(col.getColumnName(),
                        columnFromParentWithTag, indexFqn), columnTagKeySupplier, areColumnsModifiable, indexSubpartitionPath));
            }

            // These characteristics describe the subpartitioning scheme declared on the index, not
            // any single subpartition.
            subpartitionIndexPartition.add(GroupNode.withParentGroupWithoutCount("Characteristics", OracleEntityCategories.INDEX_SUBPARTITION,
                    KeyValueNode.kv("Partitioning type", OracleTablePartitionViewBuilderHelper.toUi(indexPartitionProperties.getSubpartitionType())),
                    KeyValueNode.kv("Default subpartition count", indexPartitionProperties.getDefaultSubpartitionCount()),
                    KeyValueNode.kv("Interval", indexPartitionProperties.getSubpartitionInterval()),
                    KeyValueNode.kv("Autolist", indexPartitionProperties.isSubpartitionAutoList())
            ));

            indexPartition.add(subpartitionIndexPartition);
        }

        // The partition count is looked up by the index FQN. If the map has no entry for this
        // index, get yields null, and that null is what is passed on as the count.
        indexPartition.add(this.lazyPartitions(indexPartitionEntityCountByIndexFqn.get(indexFqn), indexPartitionPath));
        indexPartition.add(partitionCharacteristics(indexPartitionProperties));

        return indexPartition;

    }

    /**
     * This is used when the partitions group is loaded or refreshed. The group takes its category
     * and path from the context. Each partition read for the mapped FQN goes through
     * indexPartition(OracleIndexPartition, ctx), which uses the same context path to decide
     * whether to build a lazy row or a fully loaded node.
     */
    public NodeBuilder indexPartitions(EvalContext<OraclePlatformInstance, OracleMetadataReader, OracleExtraTextGenerator> ctx) {
        return GroupNode.refreshableWithCount(ctx.getTreePath().getCategory(), ctx.getTreePath())
                .add(ctx.getReader().readIndexPartitions(OracleFqnTreePathUtil.mapTreePathToFqn(ctx.getTreePath())).stream()
                        .map(indexPartition -> indexPartition(indexPartition, ctx))
                        .toArray(NodeBuilder[]::new));
    }

    /**
     * Same flow as indexPartitions, but for the subpartitions of the partition the context path
     * points at, with each row built by indexSubpartition.
     */
    public NodeBuilder indexSubpartitions(EvalContext<OraclePlatformInstance, OracleMetadataReader, OracleExtraTextGenerator> ctx) {
        return GroupNode.refreshableWithCount(ctx.getTreePath().getCategory(), ctx.getTreePath())
                .add(ctx.getReader().readIndexSubpartitions(OracleFqnTreePathUtil.mapTreePathToFqn(ctx.getTreePath())).stream()
                        .map(indexSubpartitions -> indexSubpartition(indexSubpartitions, ctx))
                        .toArray(NodeBuilder[]::new));
    }

    /**
     * Any exception while building the lazy group is caught and turned into a refreshable error
     * group with no count and no tree path, so one failure does not abort building the surrounding
     * index partition node.
     */
    private static NodeBuilder lazyPartitions(Integer partitionCount, TreePath indexPartitionPath) {
        NodeBuilder indexPartitions;
        try {
            indexPartitions = GroupNode.lazyWithCount(OracleEntityCategories.INDEX_PARTITIONS, partitionCount,
                    indexPartitionPath.append(OracleEntityCategories.INDEX_PARTITIONS));
        } catch (Exception e) {
            indexPartitions = GroupNode.refreshableWithErrorWithoutCount(OracleEntityCategories.INDEX_PARTITIONS, null, e);
        }
        return indexPartitions;
    }

    /**
     * Static helper listing the index-level partitioning scheme. The partitioning type goes
     * through the table helper's toUi conversion so its display matches the table partition views.
     */
    private static NodeBuilder partitionCharacteristics(OracleIndexPartitionProperties indexPartitionProperties) {
        return GroupNode.withParentGroupWithoutCount("Characteristics", OracleEntityCategories.INDEX_PARTITION,
                KeyValueNode.kv("Is local", indexPartitionProperties.isLocal()),
                KeyValueNode.kv("Is prefixed", indexPartitionProperties.isPrefixed()),
                KeyValueNode.kv("Partitioning type", OracleTablePartitionViewBuilderHelper.toUi(indexPartitionProperties.getPartitionType())),
                KeyValueNode.kv("Partition count", indexPartitionProperties.getPartitionCount()),
                KeyValueNode.kv("Default tablespace", indexPartitionProperties.getDefaultTablespace()),
                KeyValueNode.kv("Interval", indexPartitionProperties.getInterval()),
                KeyValueNode.kv("Autolist", indexPartitionProperties.isAutolist()),
                KeyValueNode.kv("Default logging for new partitions", indexPartitionProperties.getDefaultLogging())
        );
    }

    /**
     * The category tag comes from the tag manager using the key the supplier gives for the column
     * name. The extra tag keys depend on whether the column may be modified and on the path. The
     * final tree path appends the column and its key position, so the same column can appear under
     * both the partition and the subpartition groups with distinct paths.
     */
    private DbObjectNode partitionColumnNode(int positionInPartition, OracleColumn col,
                                             Function<DbObjectName, ColumnIconKey> columnTagKeySupplier, boolean isColumnModifiable, TreePath treePath) {
        return DbObjectNode.withExtraTextAndCategoryTagAndExtraTagKeys(
                col, extraTextGenerator.getColumnExtraText(col),
                tagManager.getExistingTagForCategoryOrKey(columnTagKeySupplier.apply(col.getObjectName())),
                OracleObjectWithColumnsViewBuilderHelper.getColumnExtraTagKeys(col, isColumnModifiable, treePath),
                OracleFqnTreePathUtil.appendOracleTreePath(treePath, col, positionInPartition));
    }

    /**
     * The node is a direct refresh when the context path already points at an index partition
     * object. In that case the path is reused, the node is marked loaded and its children are
     * built. When the partition is merely listed, a path is derived by appending its name under
     * INDEX_PARTITIONS and the node stays lazy with no children. An UNUSABLE status adds the
     * IndexPartitionUnusable extra tag key.
     */
    public NodeBuilder indexPartition(OracleIndexPartition oracleIndexPartition,
                                    EvalContext<OraclePlatformInstance, OracleMetadataReader, OracleExtraTextGenerator> ctx) {

        boolean isDirectRefresh = ctx.getTreePath().isObject(OracleEntityCategories.INDEX_PARTITIONS);
        TreePath indexPartitionTreePath = isDirectRefresh ? ctx.getTreePath() : FqnTreePathUtil.appendTreePath(
                ctx.getTreePath(), oracleIndexPartition.getObjectName(), OracleEntityCategories.INDEX_PARTITIONS);

        DbObjectNode indexPartition = DbObjectNode.builder()
                .dbObject(oracleIndexPartition)
                .extraText(extraTextGenerator.getIndexPartitionExtraText(oracleIndexPartition))
                .refreshable(RefreshableStatus.REFRESHABLE)
                .lazy(isDirectRefresh ? LazyStatus.LOADED : LazyStatus.LAZY)
                .extraTagKeys(oracleIndexPartition.getProperties().getStatus() ==
                        PartitionStatus.UNUSABLE ? List.of("IndexPartitionUnusable") : null)
                .treePath(indexPartitionTreePath)
                .build();

        if (isDirectRefresh) {
            OracleIndexPartitionInstanceProperties properties = oracleIndexPartition.getProperties();

            // A composite partition gets a lazy subpartitions group sized by its subpartition
            // count. Its characteristics group starts collapsed, while for a non-composite
            // partition the characteristics are expanded.
            if (properties.isComposite()) {
                indexPartition.add(GroupNode.lazyWithCount(OracleEntityCategories.INDEX_SUBPARTITIONS, properties.getSubpartitionCount(),
                        indexPartitionTreePath.append(OracleEntityCategories.INDEX_SUBPARTITIONS)));
            }

            indexPartition.add(GroupNode.builder()
                    .group("Characteristics")
                    .parentGroup(OracleEntityCategories.INDEX_PARTITIONS)
                    .expandByDefault(!properties.isComposite())
                    .build()
                    .add(
                            KeyValueNode.kv("Status", OracleTablePartitionViewBuilderHelper.toUi(properties.getStatus())),
                            KeyValueNode.kv("Number of rows", FormatUtil.formatWithThousandSeparators(properties.getRowNumber())),
                            KeyValueNode.kv("Composite", properties.isComposite()),
                            KeyValueNode.kv("High value", properties.getHighValue()),
                            KeyValueNode.kv("Tablespace", properties.getTablespace()),
                            KeyValueNode.kv("Interval", properties.getInterval()),
                            KeyValueNode.kv("Compression", OracleObjectWithColumnsViewBuilderHelper.compressionToUi(properties.getCompression())),
                            KeyValueNode.kv("Logging", properties.getLogging())
                    ));
        }

        return indexPartition;
    }

    /**
     * Mirrors indexPartition for subpartitions, with the direct-refresh test on
     * INDEX_SUBPARTITIONS. The differences are that no status tag is added and the characteristics
     * group is always expanded, because a subpartition has no nested groups.
     */
    public NodeBuilder indexSubpartition(OracleIndexSubpartition oracleIndexSubpartitions,
                                       EvalContext<OraclePlatformInstance, OracleMetadataReader, OracleExtraTextGenerator> ctx) {

        boolean isDirectRefresh = ctx.getTreePath().isObject(OracleEntityCategories.INDEX_SUBPARTITIONS);
        TreePath indexSubpartitionsTreePath = isDirectRefresh ? ctx.getTreePath() : FqnTreePathUtil.appendTreePath(
                ctx.getTreePath(), oracleIndexSubpartitions.getObjectName(), OracleEntityCategories.INDEX_SUBPARTITIONS);

        DbObjectNode indexSubpartitions = DbObjectNode.builder()
                .dbObject(oracleIndexSubpartitions)
                .extraText(extraTextGenerator.getIndexSubpartitionExtraText(oracleIndexSubpartitions))
                .refreshable(RefreshableStatus.REFRESHABLE)
                .lazy(isDirectRefresh ? LazyStatus.LOADED : LazyStatus.LAZY)
                .treePath(indexSubpartitionsTreePath)
                .build();

        if (isDirectRefresh) {
            OracleIndexSubpartitionInstanceProperties properties = oracleIndexSubpartitions.getProperties();

            indexSubpartitions.add(GroupNode.withParentGroupExpandedByDefaultWithoutCount("Characteristics", OracleEntityCategories.INDEX_SUBPARTITIONS,
                    KeyValueNode.kv("Number of rows", FormatUtil.formatWithThousandSeparators(properties.getRowNumber())),
                    KeyValueNode.kv("High value", properties.getHighValue()),
                    KeyValueNode.kv("Tablespace", properties.getTablespace()),
                    KeyValueNode.kv("Interval", properties.getInterval()),
                    KeyValueNode.kv("Compression", OracleObjectWithColumnsViewBuilderHelper.compressionToUi(properties.getCompression())),
                    KeyValueNode.kv("Logging", properties.getLogging())
            ));
        }

        return indexSubpartitions;
    }

}
