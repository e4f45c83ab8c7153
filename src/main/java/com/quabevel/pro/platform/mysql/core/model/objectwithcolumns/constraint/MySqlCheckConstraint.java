/*
 * Models a MySQL CHECK constraint on a table. It holds an FQN verified as database, then table,
 * then a check-constraint component, plus properties that carry the definition text and the
 * enforced flag. generateCreate passes the parent table name, the constraint name, the definition
 * and the enforced flag to the shared menu SQL generator. getOverrides derives template overrides
 * from the same FQN. The constructor and the builder both pass the FQN through the same
 * verification, so a wrongly shaped path fails at construction rather than when SQL is generated.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint;

import static lombok.AccessLevel.PACKAGE;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.constraint.CheckConstraint;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.sqlgenerator.Creatable;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property.MySqlCheckConstraintProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;
import com.quabevel.pro.platform.mysql.core.sql.customscript.MySqlMenuSqlGenerator;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@SuppressWarnings("ClassCanBeRecord")
@Getter
public class MySqlCheckConstraint implements CheckConstraint, MySqlConstraint, Creatable {
  @NonNull private final DbObjectFqn fqn;
  @NonNull private final MySqlCheckConstraintProperties properties;

  public MySqlCheckConstraint(DbObjectFqn fqn, MySqlCheckConstraintProperties properties) {
    this.fqn = verifyCheckConstraintFqn(fqn);
    this.properties = properties;
  }

  @Override
  public String generateCreate(MetadataReader metadataReader) {
    // The table name comes from the FQN's parent component, so this only works because the
    // verified FQN always has a table component directly above the constraint.
    return MySqlMenuSqlGenerator.addCheckConstraint(
        fqn.getParentObjectNameOrThrow().getName(), getName(), properties.getDefinition(), properties.isEnforced());
  }

  @Override
  public Map<String, Object> getOverrides(MetadataReader metadataReader) {
    return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
  }

  @Override
  public String getDefinition() {
    return properties.getDefinition();
  }

  @NonNull
  @Override
  public List<DbObjectName> getColumns() {
    // Returns an empty immutable list, even though the definition text may mention columns.
    return List.of();
  }

  /**
   * Appends a CHECK_CONSTRAINTS component for the given name to a table FQN and verifies the
   * result. For example, a database/table path plus chk_qty becomes a three-level path ending in
   * chk_qty.
   */
  public static DbObjectFqn fqn(DbObjectFqn tableFqn, DbObjectName checkConstraintName) {
    return verifyCheckConstraintFqn(
        tableFqn.append(new FqnComponent(checkConstraintName, EntityCategory.CHECK_CONSTRAINTS)));
  }

  private static DbObjectFqn verifyCheckConstraintFqn(DbObjectFqn fqn) {
    return fqn.verify(
        MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
        MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
        EntityCategory.CHECK_CONSTRAINTS);
  }

  public static MySqlCheckConstraintBuilder builder() {
    return new MySqlCheckConstraintBuilder();
  }

  @NoArgsConstructor(access = PACKAGE)
  @ToString
  public static class MySqlCheckConstraintBuilder {
    private DbObjectFqn fqn;
    private MySqlCheckConstraintProperties properties;

    public MySqlCheckConstraintBuilder withFqn(final DbObjectFqn fqn) {
      this.fqn = fqn;
      return this;
    }

    public MySqlCheckConstraintBuilder withProperties(final MySqlCheckConstraintProperties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * All checks run here through the constructor; the setters accept any value.
     */
    public MySqlCheckConstraint build() {
      return new MySqlCheckConstraint(fqn, properties);
    }
  }
}
