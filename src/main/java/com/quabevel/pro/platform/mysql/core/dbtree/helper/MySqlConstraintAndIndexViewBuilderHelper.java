/*
 * Builds the tree nodes under a MySQL table for its primary key, unique keys, foreign keys,
 * referencing keys, indexes and check constraints. Each object becomes a `DbObjectNode` whose tree
 * path is appended to the table's path. Its children are one node per column or expression,
 * followed by a "Characteristics" group of key-value rows. Column children get their icon tag by
 * passing the provider's `ColumnIconKey` to the tag manager. When loading fails, the error variant
 * returns error groups for the same categories, with no primary key node.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import static com.quabevel.pro.platform.api.dbtree.node.DbObjectNode.withTextAndExtraTextAndCategoryTag;
import static com.quabevel.pro.platform.api.model.ColumnUtil.getColumnForName;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.CHECK_CONSTRAINTS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.FOREIGN_KEYS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.INDEXES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.REFERENCED_BY;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.UNIQUE_KEYS;
import static com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil.appendMySqlTreePath;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.KeyValueNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.dbtree.action.NodeActionGroup;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.Tag;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlCheckConstraint;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlForeignKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlPrimaryKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlReferencedBy;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlUniqueKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndex;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndexColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property.MySqlIndexProperties;
import lombok.val;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MySqlConstraintAndIndexViewBuilderHelper {

  /**
   * Tag lists attached to nodes. Primary keys, foreign keys, referencing keys and check
   * constraints are only droppable. Unique keys and indexes are also renamable.
   */
  private static final List<Object> DROPPABLE_TAGS = List.of(NodeActionGroup.DROPPABLE);
  private static final List<Object> DROPPABLE_AND_RENAMABLE_TAGS =
      List.of(NodeActionGroup.DROPPABLE, NodeActionGroup.RENAMABLE);

  private final MySqlExtraTextGenerator extraTextGenerator;
  private final BaseDbTreeTagManager tagManager;

  public MySqlConstraintAndIndexViewBuilderHelper(
      MySqlExtraTextGenerator extraTextGenerator, BaseDbTreeTagManager tagManager) {

    this.extraTextGenerator = extraTextGenerator;
    this.tagManager = tagManager;
  }

  /**
   * Output order is fixed: the primary key node first, added only when one exists. Then come five
   * groups, each added even when empty. The result therefore has six entries, or five for a table
   * without a primary key.
   */
  public List<NodeBuilder> constraintAndIndexNodes(
      EntityCategory parentCategory, List<MySqlColumn> columns,
      MySqlTableConstraintsAndIndexes constraintsAndIndexes,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    val nodes = new ArrayList<NodeBuilder>();
    val primaryKeyNode = primaryKey(
        columns, constraintsAndIndexes.primaryKey(), columnTagKeyProvider, tableTreePath);
    if (primaryKeyNode != null) {
      nodes.add(primaryKeyNode);
    }
    nodes.add(uniqueKeys(
        parentCategory, columns, constraintsAndIndexes.uniqueKeys(), columnTagKeyProvider, tableTreePath));
    nodes.add(foreignKeys(
        parentCategory, columns, constraintsAndIndexes.foreignKeys(), columnTagKeyProvider, tableTreePath));
    nodes.add(referencedBys(
        parentCategory, columns, constraintsAndIndexes.referencedBys(), columnTagKeyProvider, tableTreePath));
    nodes.add(indexes(
        parentCategory, columns, constraintsAndIndexes.indexes(), columnTagKeyProvider, tableTreePath));
    nodes.add(checkConstraints(
        parentCategory, constraintsAndIndexes.checkConstraints(), tableTreePath));
    return nodes;
  }

  /**
   * Covers the same five groups, in the same order, as `constraintAndIndexNodes`. No primary key
   * error node is produced.
   */
  public List<NodeBuilder> constraintAndIndexErrorNodes(
      EntityCategory parentCategory, Throwable error) {

    return Stream.of(
            EntityCategory.UNIQUE_KEYS, EntityCategory.FOREIGN_KEYS,
            EntityCategory.REFERENCED_BY, EntityCategory.INDEXES,
            EntityCategory.CHECK_CONSTRAINTS)
        .map(category -> GroupNode.withParentGroupAndErrorWithoutCount(category, parentCategory, error))
        .toList();
  }

  /**
   * Returns null when the table has no primary key, and the caller then leaves it out of the list.
   */
  private NodeBuilder primaryKey(
      List<MySqlColumn> columns, MySqlPrimaryKey primaryKey,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    if (primaryKey == null) {
      return null;
    }

    val primaryKeyTreePath = appendMySqlTreePath(tableTreePath, primaryKey);
    val primaryKeyNode = DbObjectNode.builder()
        .dbObject(primaryKey)
        .extraTagKeys(DROPPABLE_TAGS)
        .extraText(extraTextGenerator.getPrimaryKeyExtraText(primaryKey))
        .treePath(primaryKeyTreePath)
        .build();

    // The key's own tree path is the parent for its key part paths, so the child paths nest under
    // the key node.
    addKeyParts(
        primaryKeyNode, primaryKey.getKeyParts(), columns,
        primaryKey.getFqn(), columnTagKeyProvider, primaryKeyTreePath);

    // Added after the key parts, so Characteristics is always the last child.
    primaryKeyNode.add(keyCharacteristics(
        primaryKey.getProperties(), primaryKey.getDescription(), primaryKey.getCategory()));
    return primaryKeyNode;
  }

  /**
   * Each group builder maps its list in order to one child node per object. An empty list still
   * yields a group, with no children.
   */
  private NodeBuilder uniqueKeys(
      EntityCategory parentCategory, List<MySqlColumn> columns,
      List<MySqlUniqueKey> uniqueKeys,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    return GroupNode.withParentGroupWithCount(
        UNIQUE_KEYS, parentCategory,
        uniqueKeys.stream()
            .map(uniqueKey -> uniqueKey(columns, uniqueKey, columnTagKeyProvider, tableTreePath))
            .toArray(NodeBuilder[]::new));
  }

  private NodeBuilder uniqueKey(
      List<MySqlColumn> columns, MySqlUniqueKey uniqueKey,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    val uniqueKeyTreePath = appendMySqlTreePath(tableTreePath, uniqueKey);
    val uniqueKeyNode = DbObjectNode.builder()
        .dbObject(uniqueKey)
        .extraTagKeys(DROPPABLE_AND_RENAMABLE_TAGS)
        .extraText(extraTextGenerator.getUniqueKeyExtraText(uniqueKey))
        .treePath(uniqueKeyTreePath)
        .build();

    addKeyParts(
        uniqueKeyNode, uniqueKey.getKeyParts(), columns,
        uniqueKey.getFqn(), columnTagKeyProvider, uniqueKeyTreePath);

    uniqueKeyNode.add(keyCharacteristics(
        uniqueKey.getProperties(), uniqueKey.getDescription(), uniqueKey.getCategory()));
    return uniqueKeyNode;
  }

  private NodeBuilder foreignKeys(
      EntityCategory parentCategory, List<MySqlColumn> columns,
      List<MySqlForeignKey> foreignKeys,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    return GroupNode.withParentGroupWithCount(
        FOREIGN_KEYS, parentCategory,
        foreignKeys.stream()
            .map(foreignKey -> foreignKey(columns, foreignKey, columnTagKeyProvider, tableTreePath))
            .toArray(NodeBuilder[]::new));
  }

  /**
   * `canNavigate` is false when the referenced table is the table that owns the key, as in a
   * self-reference. Navigation is offered only toward another table.
   */
  private NodeBuilder foreignKey(
      List<MySqlColumn> columns, MySqlForeignKey foreignKey,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    val foreignKeyTreePath = appendMySqlTreePath(tableTreePath, foreignKey);
    val foreignKeyNode = DbObjectNode.builder()
        .dbObject(foreignKey)
        .extraTagKeys(DROPPABLE_TAGS)
        .extraText(
            extraTextGenerator.getForeignKeyExtraText(foreignKey))
        .canNavigate(!foreignKey.getFqn()
            .getParentFqnOrThrow()
            .equals(foreignKey.getReferencedTableFqn()))
        .treePath(foreignKeyTreePath)
        .build();

    // Pairs local and referenced columns by position, so `getReferencedColumns` needs at least as
    // many entries as `getColumns`, or `get(i)` throws. A local column `order_id` referencing `id`
    // is shown as "order_id -> id".
    for (int i = 0; i < foreignKey.getColumns().size(); i++) {
      val column = getColumnForName(
          foreignKey.getColumns().get(i), columns, foreignKey.getFqn());
      foreignKeyNode.add(withTextAndExtraTextAndCategoryTag(
          column,
          "%s -> %s".formatted(column.getName(), foreignKey.getReferencedColumns().get(i).getName()),
          extraTextGenerator.getColumnExtraText(column),
          columnTag(column, columnTagKeyProvider),
          appendMySqlTreePath(foreignKeyTreePath, column, i)));
    }

    foreignKeyNode.add(foreignKeyCharacteristics(foreignKey));
    return foreignKeyNode;
  }

  private NodeBuilder referencedBys(
      EntityCategory parentCategory, List<MySqlColumn> columns,
      List<MySqlReferencedBy> referencedBys,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    return GroupNode.withParentGroupWithCount(
        REFERENCED_BY, parentCategory,
        referencedBys.stream()
            .map(referencedBy -> referencedBy(columns, referencedBy, columnTagKeyProvider, tableTreePath))
            .toArray(NodeBuilder[]::new));
  }

  /**
   * Mirror of `foreignKey` from the referenced side. `canNavigate` is false when the referencing
   * table is this same table.
   */
  private NodeBuilder referencedBy(
      List<MySqlColumn> columns, MySqlReferencedBy referencedBy,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    val referencedByTreePath = appendMySqlTreePath(tableTreePath, referencedBy);
    val referencedByNode = DbObjectNode.builder()
        .dbObject(referencedBy)
        .extraTagKeys(DROPPABLE_TAGS)
        .extraText(
            extraTextGenerator.getReferencedByExtraText(referencedBy))
        .canNavigate(!referencedBy.getFqn()
            .getParentFqnOrThrow()
            .equals(referencedBy.getReferencedByTableFqn()))
        .treePath(referencedByTreePath)
        .build();

    // Pairs this table's columns with the referencing table's columns by position, with the arrow
    // reversed. For example, this table's `id` used by `order_id` is shown as "id <- order_id".
    for (int i = 0; i < referencedBy.getColumns().size(); i++) {
      val column = getColumnForName(
          referencedBy.getColumns().get(i), columns, referencedBy.getFqn());
      referencedByNode.add(withTextAndExtraTextAndCategoryTag(
          column,
          "%s <- %s".formatted(column.getName(), referencedBy.getReferencedByColumns().get(i).getName()),
          extraTextGenerator.getColumnExtraText(column),
          columnTag(column, columnTagKeyProvider),
          appendMySqlTreePath(referencedByTreePath, column, i)));
    }

    referencedByNode.add(referencedByCharacteristics(referencedBy));
    return referencedByNode;
  }

  private NodeBuilder indexes(
      EntityCategory parentCategory, List<MySqlColumn> columns,
      List<MySqlIndex> indexes,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    return GroupNode.withParentGroupWithCount(
        INDEXES, parentCategory,
        indexes.stream()
            .map(index -> index(columns, index, columnTagKeyProvider, tableTreePath))
            .toArray(NodeBuilder[]::new));
  }

  private NodeBuilder index(
      List<MySqlColumn> columns, MySqlIndex index,
      MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath tableTreePath) {

    val indexTreePath = appendMySqlTreePath(tableTreePath, index);
    val indexNode = DbObjectNode.builder()
        .dbObject(index)
        .extraTagKeys(DROPPABLE_AND_RENAMABLE_TAGS)
        .extraText(extraTextGenerator.getIndexExtraText(index))
        .treePath(indexTreePath)
        .build();

    addKeyParts(
        indexNode, index.getIndexColumns(), columns,
        index.getFqn(), columnTagKeyProvider, indexTreePath);

    indexNode.add(indexCharacteristics(index));
    return indexNode;
  }

  /**
   * Returns null when the key part has no prefix length. With a prefix of 10 on column `name`, it
   * gives "name(10)".
   */
  private static String keyPartText(MySqlIndexColumn keyPart, MySqlColumn column) {
    return keyPart.getPrefixLength() == null ? null :
        "%s(%d)".formatted(column.getName(), keyPart.getPrefixLength());
  }

  private NodeBuilder checkConstraints(
      EntityCategory parentCategory, List<MySqlCheckConstraint> checkConstraints,
      TreePath tableTreePath) {

    return GroupNode.withParentGroupWithCount(
        CHECK_CONSTRAINTS, parentCategory,
        checkConstraints.stream()
            .map(checkConstraint -> checkConstraint(checkConstraint, tableTreePath))
            .toArray(NodeBuilder[]::new));
  }

  /**
   * The definition appears both as the tooltip and as a row in the Characteristics group.
   */
  private NodeBuilder checkConstraint(MySqlCheckConstraint checkConstraint, TreePath tableTreePath) {
    val checkConstraintTreePath = appendMySqlTreePath(tableTreePath, checkConstraint);
    val checkConstraintNode = DbObjectNode.builder()
        .dbObject(checkConstraint)
        .extraTagKeys(DROPPABLE_TAGS)
        .extraText(
            extraTextGenerator.getCheckConstraintExtraText(checkConstraint))
        .treePath(checkConstraintTreePath)
        .tooltip(checkConstraint.getDefinition())
        .build();

    checkConstraintNode.add(checkConstraintCharacteristics(checkConstraint));
    return checkConstraintNode;
  }

  /**
   * Unlike the key and foreign key Characteristics groups, this one uses the expanded-by-default
   * variant.
   */
  private GroupNode checkConstraintCharacteristics(MySqlCheckConstraint checkConstraint) {
    return GroupNode.withParentGroupExpandedByDefaultWithoutCount(
        "Characteristics", CHECK_CONSTRAINTS,
        KeyValueNode.kv("Definition", checkConstraint.getDefinition()),
        KeyValueNode.kv("Enforced", checkConstraint.getProperties().isEnforced()));
  }

  /**
   * The position `i` counts every key part, expressions included. For parts [expression, column],
   * the column's tree path gets index 1. Expression parts become plain "Expression" rows, with no
   * tree path or column tag.
   */
  private void addKeyParts(
      DbObjectNode keyNode, List<MySqlIndexColumn> keyParts, List<MySqlColumn> tableColumns,
      DbObjectFqn keyFqn, MySqlColumnTagKeyProvider columnTagKeyProvider, TreePath keyTreePath) {

    for (int i = 0; i < keyParts.size(); i++) {
      val keyPart = keyParts.get(i);
      if (keyPart.isExpression()) {
        keyNode.add(KeyValueNode.kv("Expression", keyPart.getExpression()));
      } else {
        // Column parts are looked up by name among the table's columns, with the key's fqn passed
        // along.
        val column = getColumnForName(keyPart.getColumnName(), tableColumns, keyFqn);
        keyNode.add(withTextAndExtraTextAndCategoryTag(
            column,
            keyPartText(keyPart, column),
            extraTextGenerator.getKeyPartColumnExtraText(column, keyPart),
            columnTag(column, columnTagKeyProvider),
            appendMySqlTreePath(keyTreePath, column, i)));
      }
    }
  }

  /**
   * The provider's sets hold `DbObjectName`s, so the lookup uses the column's object name from its
   * fqn, not the display name.
   */
  private Tag columnTag(MySqlColumn column, MySqlColumnTagKeyProvider columnTagKeyProvider) {
    return tagManager.getExistingTagForCategoryOrKey(
        columnTagKeyProvider.getColumnTagKey(column.getFqn().getObjectNameOrThrow()));
  }

  /**
   * Shared by primary keys, unique keys and indexes. `keyCategory` sets the parent category of the
   * group.
   */
  private static GroupNode keyCharacteristics(
      MySqlIndexProperties props, String description, EntityCategory keyCategory) {

    return GroupNode.withParentGroupWithoutCount(
        "Characteristics", keyCategory,
        KeyValueNode.kv("Type", props.getIndexType()),
        KeyValueNode.kv("Visible", props.isVisible()),
        KeyValueNode.kv("Description", description));
  }

  private static GroupNode foreignKeyCharacteristics(MySqlForeignKey foreignKey) {
    val props = foreignKey.getProperties();

    // The referenced table is shown as a dotted path built by `fqnToPath`.
    return GroupNode.withParentGroupWithoutCount(
        "Characteristics", FOREIGN_KEYS,
        KeyValueNode.kv("Referenced table", fqnToPath(foreignKey.getReferencedTableFqn())),
        KeyValueNode.kv("On update", ruleToUi(props.getUpdateRule())),
        KeyValueNode.kv("On delete", ruleToUi(props.getDeleteRule())));
  }

  private static GroupNode referencedByCharacteristics(MySqlReferencedBy referencedBy) {
    val props = referencedBy.getProperties();

    return GroupNode.withParentGroupWithoutCount(
        "Characteristics", REFERENCED_BY,
        KeyValueNode.kv("Referenced by table", fqnToPath(referencedBy.getReferencedByTableFqn())),
        KeyValueNode.kv("On update", ruleToUi(props.getUpdateRule())),
        KeyValueNode.kv("On delete", ruleToUi(props.getDeleteRule())));
  }

  private static GroupNode indexCharacteristics(MySqlIndex index) {
    return keyCharacteristics(index.getProperties(), index.getDescription(), INDEXES);
  }

  /**
   * Maps MySQL referential action names to display text, for example "SET NULL" to "Set null". Any
   * other value is passed through unchanged.
   */
  private static String ruleToUi(String rule) {
    return switch (rule) {
      case "NO ACTION" -> "No action";
      case "RESTRICT" -> "Restrict";
      case "CASCADE" -> "Cascade";
      case "SET NULL" -> "Set null";
      case "SET DEFAULT" -> "Set default value";
      default -> rule;
    };
  }

  /**
   * Joins the names of all fqn components with dots. For example, components `shop` and `orders`
   * give "shop.orders".
   */
  private static String fqnToPath(DbObjectFqn fqn) {
    return fqn.getComponents().stream()
        .map(FqnComponent::getName)
        .collect(Collectors.joining("."));
  }
}
