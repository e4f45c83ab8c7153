package com.quabevel.pro.platform.mysql.core.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.TableColumnsProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.metadata.QuerySingleResultRowsProvider;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Provides MySQL table columns for Quabevel Script.
 *
 * <p>Column names are read into {@link DbObjectName} instances using the configured quoter.
 *
 * <p>For MySQL, column metadata is read via {@code SHOW COLUMNS FROM <table>}.</p>
 */
public class MySqlTableColumnsProvider implements TableColumnsProvider {

  private static final String SHOW_COLUMNS_FROM = "SHOW COLUMNS FROM ";
  private static final String FQN_SEPARATOR = ".";

  /**
   * The first column of a MySQL SHOW COLUMNS row is the column name (Field). The remaining values
   * are read but not used.
   */
  private static final int COLUMN_NAME_INDEX = 0;

  // Expected result column types: up to 64 columns, all read as Object.
  private static final List<Class> COLUMN_TYPES = Collections.nCopies(64, Object.class);

  private final QuerySingleResultRowsProvider<SQLException> rowsProvider;
  private final SqlQuoter quoter;

  public MySqlTableColumnsProvider(QuerySingleResultRowsProvider<SQLException> rowsProvider,
      SqlQuoter quoter) {
    this.rowsProvider = rowsProvider;
    this.quoter = quoter;
  }

  @Override
  public List<Column> getColumns(Map<EntityCategory, DbObjectName> parentNames,
      DbObjectName tableName) throws SQLException {
    // The table is quoted here with backticks directly, not with the configured quoter. The quoter
    // is only used below to parse the returned names.
    String query = SHOW_COLUMNS_FROM + qualify(parentNames, tableName);
    // Null names are dropped, then names are stripped, and names left empty are dropped. The
    // result keeps the order of the rows the server returned.
    return rowsProvider.readSingleResultRows(query, COLUMN_TYPES)
        .stream()
        .map(row -> row.get(COLUMN_NAME_INDEX))
        .filter(Objects::nonNull)
        .map(String::strip)
        .filter(name -> !name.isEmpty())
        .map(name -> new Column(DbObjectNameUtil.readDbObjectName(name, quoter)))
        .toList();
  }

  // Qualify the table with its parent database when one is known, so the columns are read from
  // that database rather than the connection's current one.
  private static String qualify(Map<EntityCategory, DbObjectName> parentNames,
      DbObjectName tableName) {
    DbObjectName database = parentNames.get(EntityCategory.DATABASES);
    // Only the plain names are used, so any qualifier already inside tableName is ignored. A
    // database entry in parentNames is the only source of the qualifier.
    return database == null
        ? quoteIdentifier(tableName.getName())
        : quoteIdentifier(database.getName()) + FQN_SEPARATOR
            + quoteIdentifier(tableName.getName());
  }

  // Wraps a MySQL identifier in backticks, doubling any backtick inside it.
  private static String quoteIdentifier(String name) {
    // Example: a`b becomes `a``b`, so a backtick inside the name cannot end the quoted identifier.
    return "`" + name.replace("`", "``") + "`";
  }
}
