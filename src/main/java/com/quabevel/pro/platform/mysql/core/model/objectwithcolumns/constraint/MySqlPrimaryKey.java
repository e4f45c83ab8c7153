/*
 * Models a MySQL primary key with an FQN of database, then table, then a primary-key component,
 * along with ordered key parts, index properties and an optional description. generateCreate
 * passes the parent table name to the menu SQL generator, together with key-part and key-option
 * text built by MySqlKeyDdlUtil. The key options are built from the properties, the description
 * and the metadata reader. Unlike the other constraints here, it does not implement
 * MySqlConstraint, but it uses the same FQN verification, overrides lookup and builder pattern.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint;

import static lombok.AccessLevel.PACKAGE;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.sqlgenerator.Creatable;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndexColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property.MySqlIndexProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;
import com.quabevel.pro.platform.mysql.core.sql.customscript.MySqlKeyDdlUtil;
import com.quabevel.pro.platform.mysql.core.sql.customscript.MySqlMenuSqlGenerator;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@SuppressWarnings("ClassCanBeRecord")
@Getter
public class MySqlPrimaryKey implements DbObject, HasDescription, Creatable {
  @NonNull private final DbObjectFqn fqn;
  private final String description;
  @NonNull private final List<MySqlIndexColumn> keyParts;
  @NonNull private final MySqlIndexProperties properties;

  public MySqlPrimaryKey(
      DbObjectFqn fqn,
      String description,
      List<MySqlIndexColumn> keyParts,
      MySqlIndexProperties properties) {
    this.fqn = verifyPrimaryKeyFqn(fqn);
    this.description = description;
    // The key parts are copied into an unmodifiable list, so later changes to the caller's list do
    // not affect this key. A null list or element throws NullPointerException.
    this.keyParts = List.copyOf(keyParts);
    this.properties = properties;
  }

  @Override
  public String generateCreate(MetadataReader metadataReader) {
    // The primary key name stored in the FQN is not passed to the generator; only the table name,
    // the key parts and the options are.
    return MySqlMenuSqlGenerator.addPrimaryKey(
        fqn.getParentObjectNameOrThrow().getName(),
        MySqlKeyDdlUtil.keyParts(keyParts),
        MySqlKeyDdlUtil.keyOptions(properties, description, metadataReader));
  }

  @Override
  public Map<String, Object> getOverrides(MetadataReader metadataReader) {
    return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
  }

  /**
   * Appends a PRIMARY_KEYS component named primaryKeyName to the table FQN and verifies the
   * resulting three-level path.
   */
  public static DbObjectFqn fqn(DbObjectFqn tableFqn, DbObjectName primaryKeyName) {
    return verifyPrimaryKeyFqn(
        tableFqn.append(new FqnComponent(primaryKeyName, EntityCategory.PRIMARY_KEYS)));
  }

  private static DbObjectFqn verifyPrimaryKeyFqn(DbObjectFqn fqn) {
    return fqn.verify(
        MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
        MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
        EntityCategory.PRIMARY_KEYS);
  }

  public static MySqlPrimaryKeyBuilder builder() {
    return new MySqlPrimaryKeyBuilder();
  }

  @NoArgsConstructor(access = PACKAGE)
  @ToString
  public static class MySqlPrimaryKeyBuilder {
    private DbObjectFqn fqn;
    private String description;
    private List<MySqlIndexColumn> keyParts;
    private MySqlIndexProperties properties;

    public MySqlPrimaryKeyBuilder withFqn(final DbObjectFqn fqn) {
      this.fqn = fqn;
      return this;
    }

    public MySqlPrimaryKeyBuilder withDescription(final String description) {
      this.description = description;
      return this;
    }

    public MySqlPrimaryKeyBuilder withKeyParts(final List<MySqlIndexColumn> keyParts) {
      this.keyParts = keyParts;
      return this;
    }

    public MySqlPrimaryKeyBuilder withProperties(final MySqlIndexProperties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * The FQN check and the key-part copy happen here through the constructor, not in the setters.
     */
    public MySqlPrimaryKey build() {
      return new MySqlPrimaryKey(fqn, description, keyParts, properties);
    }
  }
}
