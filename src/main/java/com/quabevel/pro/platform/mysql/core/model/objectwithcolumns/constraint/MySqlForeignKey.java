/*
 * Models a MySQL foreign key that belongs to a child table and renders the statement that adds it.
 * The FQN is database, then table, then a foreign-key component that also carries the referenced
 * table's FQN as an extra object. Both that embedded FQN and the separate referencedTableFqn field
 * are checked as database-plus-table paths. generateCreate builds its arguments through private
 * helpers: comma-joined column lists, a referenced table name that is qualified only across
 * databases, and ON DELETE / ON UPDATE clauses. MySqlReferencedBy reuses this class to render the
 * same constraint from the referenced side.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint;

import static lombok.AccessLevel.PACKAGE;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.constraint.foreignkey.ForeignKey;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponentWithExtraObject;
import com.quabevel.pro.platform.api.model.sqlgenerator.Creatable;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property.MySqlForeignKeyProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;
import com.quabevel.pro.platform.mysql.core.sql.customscript.MySqlMenuSqlGenerator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@SuppressWarnings("ClassCanBeRecord")
@Getter
public class MySqlForeignKey implements ForeignKey, MySqlConstraint, Creatable {
  /**
   * The comparison ignores letter case, so "NO ACTION" and "no action" are both dropped.
   */
  private static final String NO_ACTION_RULE = "NO ACTION";
  /**
   * Both clause constants start with a space, so joining them with no separator still gives " ON
   * DELETE CASCADE ON UPDATE SET NULL".
   */
  private static final String ON_DELETE_CLAUSE = " ON DELETE ";
  private static final String ON_UPDATE_CLAUSE = " ON UPDATE ";
  @NonNull private final DbObjectFqn fqn;
  @NonNull private final DbObjectFqn referencedTableFqn;
  @NonNull private final List<DbObjectName> columns;
  @NonNull private final List<DbObjectName> referencedColumns;
  @NonNull private final MySqlForeignKeyProperties properties;

  public MySqlForeignKey(
      DbObjectFqn fqn,
      DbObjectFqn referencedTableFqn,
      List<DbObjectName> columns,
      List<DbObjectName> referencedColumns,
      MySqlForeignKeyProperties properties) {
    this.fqn = verifyForeignKeyFqn(fqn);
    this.referencedTableFqn = verifyOtherTableFqn(referencedTableFqn);
    // List.copyOf makes unmodifiable copies and throws NullPointerException for a null list or a
    // null element. Later changes to the caller's lists therefore do not reach this key.
    this.columns = List.copyOf(columns);
    this.referencedColumns = List.copyOf(referencedColumns);
    this.properties = properties;
  }

  @Override
  public String generateCreate(MetadataReader metadataReader) {
    // Both column lists keep the order they were given in, so the i-th child column pairs with the
    // i-th referenced column.
    return MySqlMenuSqlGenerator.addForeignKey(
        fqn.getParentObjectNameOrThrow().getName(),
        getName(),
        names(columns),
        referencedTablePath(),
        names(referencedColumns),
        referentialActions());
  }

  @Override
  public Map<String, Object> getOverrides(MetadataReader metadataReader) {
    return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
  }

  // Qualifies the referenced table with its database only when it lives in another database.
  private String referencedTablePath() {
    DbObjectName childDatabase = fqn.getObjectNameOrThrow(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES);
    DbObjectName referencedDatabase =
        referencedTableFqn.getObjectNameOrThrow(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES);

    String referencedName = referencedTableFqn.getObjectNameOrThrow().getName();
    // Example: a child in database shop that references shop.orders yields orders, while one that
    // references crm.customers yields crm.customers.
    return childDatabase.equals(referencedDatabase)
        ? referencedName
        : "%s.%s".formatted(referencedDatabase.getName(), referencedName);
  }

  private String referentialActions() {
    // Delete always comes before update, and the empty strings from skipped rules are filtered
    // out. A deleteRule of CASCADE with an updateRule of NO ACTION gives " ON DELETE CASCADE", and
    // two skipped rules give an empty string.
    return Stream.of(
            referentialAction(ON_DELETE_CLAUSE, properties.getDeleteRule()),
            referentialAction(ON_UPDATE_CLAUSE, properties.getUpdateRule()))
        .filter(action -> !CommonStringUtils.isBlank(action))
        .collect(Collectors.joining());
  }

  // Blank rules and NO ACTION produce no clause.
  private static String referentialAction(String clause, String rule) {
    return !CommonStringUtils.isBlank(rule) && !NO_ACTION_RULE.equalsIgnoreCase(rule) ? "%s%s".formatted(clause, rule) : "";
  }

  private static String names(List<DbObjectName> columns) {
    // Joins names with a comma and a space, so [order_id, line_no] becomes "order_id, line_no"; an
    // empty list gives an empty string.
    return columns.stream().map(DbObjectName::getName).collect(Collectors.joining(", "));
  }

  /**
   * Appends a FOREIGN_KEYS component that carries the referenced table FQN as its extra object;
   * verifyForeignKeyFqn then checks that embedded FQN as well.
   */
  public static DbObjectFqn fqn(
      DbObjectFqn tableFqn, DbObjectName foreignKeyName, DbObjectFqn referencedTableFqn) {
    return verifyForeignKeyFqn(
        tableFqn.append(
            new FqnComponentWithExtraObject(foreignKeyName, EntityCategory.FOREIGN_KEYS, referencedTableFqn)));
  }

  private static DbObjectFqn verifyForeignKeyFqn(DbObjectFqn fqn) {
    // The path must be database, then table, then foreign key. The extra object is cast to
    // DbObjectFqn, so a component that carries any other kind of object fails with
    // ClassCastException.
    DbObjectFqn result = fqn.verify(
        MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
        MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
        EntityCategory.FOREIGN_KEYS);
    verifyOtherTableFqn((DbObjectFqn) fqn.getExtraObjectOrThrow());
    return result;
  }

  private static DbObjectFqn verifyOtherTableFqn(DbObjectFqn fqn) {
    return fqn.verify(
        MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET, MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET);
  }

  public static MySqlForeignKeyBuilder builder() {
    return new MySqlForeignKeyBuilder();
  }

  @NoArgsConstructor(access = PACKAGE)
  @ToString
  public static class MySqlForeignKeyBuilder {
    private DbObjectFqn fqn;
    private DbObjectFqn referencedTableFqn;
    private List<DbObjectName> columns;
    private List<DbObjectName> referencedColumns;
    private MySqlForeignKeyProperties properties;

    public MySqlForeignKeyBuilder withFqn(final DbObjectFqn fqn) {
      this.fqn = fqn;
      return this;
    }

    public MySqlForeignKeyBuilder withReferencedTableFqn(final DbObjectFqn referencedTableFqn) {
      this.referencedTableFqn = referencedTableFqn;
      return this;
    }

    public MySqlForeignKeyBuilder withColumns(final List<DbObjectName> columns) {
      this.columns = columns;
      return this;
    }

    public MySqlForeignKeyBuilder withReferencedColumns(final List<DbObjectName> referencedColumns) {
      this.referencedColumns = referencedColumns;
      return this;
    }

    public MySqlForeignKeyBuilder withProperties(final MySqlForeignKeyProperties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * Validation happens only here, through the constructor.
     */
    public MySqlForeignKey build() {
      return new MySqlForeignKey(fqn, referencedTableFqn, columns, referencedColumns, properties);
    }
  }
}
