/*
 * Models the incoming side of a foreign key, recorded under the referenced (parent) table. The FQN
 * is database, then parent table, then a referenced-by component that carries the referencing
 * table's FQN. The object stores this table's columns, the referencing table's columns and the
 * shared foreign-key properties. To produce SQL, it rebuilds the same constraint as a
 * MySqlForeignKey owned by the referencing table and delegates generateCreate to it. Its overrides
 * come from the referencing table rather than from its own FQN.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint;

import static lombok.AccessLevel.PACKAGE;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.constraint.foreignkey.ReferencedBy;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponentWithExtraObject;
import com.quabevel.pro.platform.api.model.sqlgenerator.Creatable;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property.MySqlForeignKeyProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@SuppressWarnings("ClassCanBeRecord")
@Getter
public class MySqlReferencedBy implements ReferencedBy, MySqlConstraint, Creatable {
  @NonNull private final DbObjectFqn fqn;
  @NonNull private final DbObjectFqn referencedByTableFqn;
  /**
   * These are the parent table's columns; referencedByColumns holds the matching columns of the
   * referencing table in the same order.
   */
  @NonNull private final List<DbObjectName> columns;
  @NonNull private final List<DbObjectName> referencedByColumns;
  @NonNull private final MySqlForeignKeyProperties properties;

  public MySqlReferencedBy(
      DbObjectFqn fqn,
      DbObjectFqn referencedByTableFqn,
      List<DbObjectName> columns,
      List<DbObjectName> referencedByColumns,
      MySqlForeignKeyProperties properties) {
    this.fqn = verifyReferencedByFqn(fqn);
    this.referencedByTableFqn = verifyOtherTableFqn(referencedByTableFqn);
    this.columns = List.copyOf(columns);
    this.referencedByColumns = List.copyOf(referencedByColumns);
    this.properties = properties;
  }

  @Override
  public String generateCreate(MetadataReader metadataReader) {
    // Each call builds a fresh MySqlForeignKey, so that key's FQN checks run again every time.
    return asChildForeignKey().generateCreate(metadataReader);
  }

  @Override
  public Map<String, Object> getOverrides(MetadataReader metadataReader) {
    // Uses the referencing table's FQN because that table owns the key that asChildForeignKey
    // renders.
    return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(referencedByTableFqn);
  }

  // The same constraint seen from the referencing table, as a foreign key pointing back here.
  private MySqlForeignKey asChildForeignKey() {
    // Example: db.orders is referenced by db.items through fk_items_order. This FQN is
    // db/orders/REFERENCED_BY fk_items_order, and the parent FQN is db/orders. The rebuilt key is
    // db/items/FOREIGN_KEYS fk_items_order, with db/orders as both its extra object and its
    // referenced table.
    DbObjectFqn parentTableFqn = fqn.getParentFqnOrThrow();
    return new MySqlForeignKey(
        MySqlForeignKey.fqn(referencedByTableFqn, getObjectName(), parentTableFqn),
        parentTableFqn,
        referencedByColumns,
        columns,
        properties);
  }

  public static DbObjectFqn fqn(
      DbObjectFqn tableFqn, DbObjectName referencedByName, DbObjectFqn referencedByTableFqn) {
    return verifyReferencedByFqn(
        tableFqn.append(
            new FqnComponentWithExtraObject(referencedByName, EntityCategory.REFERENCED_BY, referencedByTableFqn)));
  }

  /**
   * Checks the three-level shape first. It then casts the extra object to DbObjectFqn and checks
   * that it is a database-plus-table path; any other kind of extra object throws
   * ClassCastException.
   */
  private static DbObjectFqn verifyReferencedByFqn(DbObjectFqn fqn) {
    DbObjectFqn result = fqn.verify(
        MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
        MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
        EntityCategory.REFERENCED_BY);

    verifyOtherTableFqn((DbObjectFqn) fqn.getExtraObjectOrThrow());
    return result;
  }

  private static DbObjectFqn verifyOtherTableFqn(DbObjectFqn fqn) {
    return fqn.verify(
        MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET, MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET);
  }

  public static MySqlReferencedByBuilder builder() {
    return new MySqlReferencedByBuilder();
  }

  @NoArgsConstructor(access = PACKAGE)
  @ToString
  public static class MySqlReferencedByBuilder {
    private DbObjectFqn fqn;
    private DbObjectFqn referencedByTableFqn;
    private List<DbObjectName> columns;
    private List<DbObjectName> referencedByColumns;
    private MySqlForeignKeyProperties properties;

    public MySqlReferencedByBuilder withFqn(final DbObjectFqn fqn) {
      this.fqn = fqn;
      return this;
    }

    public MySqlReferencedByBuilder withReferencedByTableFqn(final DbObjectFqn referencedByTableFqn) {
      this.referencedByTableFqn = referencedByTableFqn;
      return this;
    }

    public MySqlReferencedByBuilder withColumns(final List<DbObjectName> columns) {
      this.columns = columns;
      return this;
    }

    public MySqlReferencedByBuilder withReferencedByColumns(final List<DbObjectName> referencedByColumns) {
      this.referencedByColumns = referencedByColumns;
      return this;
    }

    public MySqlReferencedByBuilder withProperties(final MySqlForeignKeyProperties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * Validation happens only here, through the constructor.
     */
    public MySqlReferencedBy build() {
      return new MySqlReferencedBy(fqn, referencedByTableFqn, columns, referencedByColumns, properties);
    }
  }
}
