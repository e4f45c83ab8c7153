/*
 * Works out which icon key each table column gets in the tree, from the table's primary key,
 * unique keys, foreign keys and indexes. The factory `of` collects the column names in each of
 * these into a set, and `getColumnTagKey` then checks a column against the sets. A table with none
 * of them shares one instance, and `getColumnTagKey` recognises that instance by identity and
 * returns the plain column icon. Because the constructor is private, instances come only from `of`
 * or that shared constant.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import com.quabevel.pro.platform.commonapi.dbtree.icons.IconManager;
import com.quabevel.pro.platform.commonapi.dbtree.icons.key.ColumnIconKey;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndexColumn;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.val;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor_ = @ConstructorProperties({
    "primaryKeyColumns", "uniqueKeyColumns", "foreignKeyColumns", "indexColumns"}))
public class MySqlColumnTagKeyProvider {

  // Shared instance for tables with no key or index columns. Its four sets are empty, and
  // `getColumnTagKey` compares against it with `==`, so it must stay the only instance built with
  // all sets empty.
  public static final MySqlColumnTagKeyProvider SIMPLE_COLUMN_TAG_KEY_PROVIDER = new MySqlColumnTagKeyProvider(
      Set.of(), Set.of(), Set.of(), Set.of());

  private final Set<DbObjectName> primaryKeyColumns;
  private final Set<DbObjectName> uniqueKeyColumns;
  private final Set<DbObjectName> foreignKeyColumns;
  private final Set<DbObjectName> indexColumns;

  // Builds the four name sets before checking them. The shared instance is returned only when all
  // four are empty; otherwise a new provider holds the sets.
  public static MySqlColumnTagKeyProvider of(MySqlTableConstraintsAndIndexes constraintsAndIndexes) {
    val primaryKeyColumns = primaryKeyColumns(constraintsAndIndexes);
    val uniqueKeyColumns = uniqueKeyColumns(constraintsAndIndexes);
    val foreignKeyColumns = foreignKeyColumns(constraintsAndIndexes);
    val indexColumns = indexColumns(constraintsAndIndexes);
    if (primaryKeyColumns.isEmpty() && uniqueKeyColumns.isEmpty() &&
        foreignKeyColumns.isEmpty() && indexColumns.isEmpty()) {
      return SIMPLE_COLUMN_TAG_KEY_PROVIDER;
    }
    return new MySqlColumnTagKeyProvider(
        primaryKeyColumns, uniqueKeyColumns, foreignKeyColumns, indexColumns);
  }

  // A column that is in the primary key and also in an index gets isPk and isIndex true and isFk
  // and isUnique false. The partition flag is always false here.
  public ColumnIconKey getColumnTagKey(DbObjectName columnName) {
    if (this == SIMPLE_COLUMN_TAG_KEY_PROVIDER) {
      return IconManager.ICON_KEY_COLUMN_SIMPLE;
    }
    return ColumnIconKey.builder()
        .isPk(primaryKeyColumns.contains(columnName))
        .isFk(foreignKeyColumns.contains(columnName))
        .isIndex(indexColumns.contains(columnName))
        .isUnique(uniqueKeyColumns.contains(columnName))
        .isPartition(false)
        .build();
  }

  // A table without a primary key contributes an empty set.
  private static Set<DbObjectName> primaryKeyColumns(MySqlTableConstraintsAndIndexes constraintsAndIndexes) {
    return constraintsAndIndexes.primaryKey() == null ? Set.of() :
        keyPartColumns(constraintsAndIndexes.primaryKey().getKeyParts());
  }

  private static Set<DbObjectName> uniqueKeyColumns(MySqlTableConstraintsAndIndexes constraintsAndIndexes) {
    return constraintsAndIndexes.uniqueKeys().stream()
        .flatMap(uniqueKey -> keyPartColumns(uniqueKey.getKeyParts()).stream())
        .collect(Collectors.toSet());
  }

  // Expression key parts are filtered out, so only key parts with a column name reach the set.
  private static Set<DbObjectName> keyPartColumns(List<MySqlIndexColumn> keyParts) {
    return keyParts.stream().filter(keyPart -> !keyPart.isExpression())
        .map(MySqlIndexColumn::getColumnName)
        .collect(Collectors.toSet());
  }

  // Foreign key columns are used as they are, with no expression filter.
  private static Set<DbObjectName> foreignKeyColumns(MySqlTableConstraintsAndIndexes constraintsAndIndexes) {
    return constraintsAndIndexes.foreignKeys().stream()
        .flatMap(foreignKey -> foreignKey.getColumns().stream())
        .collect(Collectors.toSet());
  }

  // Flattens the columns of every index and drops expression columns, as `keyPartColumns` does for
  // keys.
  private static Set<DbObjectName> indexColumns(MySqlTableConstraintsAndIndexes constraintsAndIndexes) {
    return constraintsAndIndexes.indexes().stream()
        .flatMap(index -> index.getIndexColumns().stream())
        .filter(indexColumn -> !indexColumn.isExpression())
        .map(MySqlIndexColumn::getColumnName)
        .collect(Collectors.toSet());
  }
}
