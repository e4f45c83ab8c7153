/*
 * Models a MySQL unique key as an immutable value that can render its own creation statement. The
 * constructor, the static fqn helper and the builder all send the path through verifyUniqueKeyFqn,
 * so every instance holds a path that passed the database, table and UNIQUE_KEYS category check.
 * generateCreate joins the parent table name, the key name, the rendered key parts and the key
 * options into one statement through MySqlMenuSqlGenerator. getOverrides returns the map that
 * MySqlSqlPathAndOverridesGenerator derives from the same path. The builder only collects values;
 * all checking and copying happen in the constructor.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint;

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

public class MySqlUniqueKey implements DbObject, HasDescription, Creatable {
  private final DbObjectFqn fqn;
  private final String description;
  private final List<MySqlIndexColumn> keyParts;
  private final MySqlIndexProperties properties;

  public MySqlUniqueKey(
          DbObjectFqn fqn,
          String description,
          List<MySqlIndexColumn> keyParts,
          MySqlIndexProperties properties) {
    this.fqn = verifyUniqueKeyFqn(fqn);
    this.description = description;
    // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
    // reach this key; it throws NullPointerException for a null list or a null element, which
    // includes a builder whose withKeyParts was never called.
    this.keyParts = List.copyOf(keyParts);
    this.properties = properties;
  }

  @Override
  public String generateCreate(MetadataReader metadataReader) {
    // addUniqueKey takes its arguments in a fixed order: the table name from the path's parent,
    // the key name, the rendered key parts, then the options built from properties, description
    // and the reader.
    return MySqlMenuSqlGenerator.addUniqueKey(
            fqn.getParentObjectNameOrThrow().getName(),
            getName(),
            MySqlKeyDdlUtil.keyParts(keyParts),
            MySqlKeyDdlUtil.keyOptions(properties, description, metadataReader));
  }

  @Override
  public Map<String, Object> getOverrides(MetadataReader metadataReader) {
    return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
  }

  /**
   * Appends a component (uniqueKeyName, UNIQUE_KEYS) to the table path and runs the same check as
   * the constructor, so a bad table path fails here rather than when the key is built.
   */
  public static DbObjectFqn fqn(DbObjectFqn tableFqn, DbObjectName uniqueKeyName) {
    return verifyUniqueKeyFqn(
            tableFqn.append(new FqnComponent(uniqueKeyName, EntityCategory.UNIQUE_KEYS)));
  }

  /**
   * Passes the path to fqn.verify with the MySQL database category set, the table category set and
   * UNIQUE_KEYS, and returns verify's result, so the stored path is what verify gives back and not
   * necessarily the argument.
   */
  private static DbObjectFqn verifyUniqueKeyFqn(DbObjectFqn fqn) {
    return fqn.verify(
            MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
            MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
            EntityCategory.UNIQUE_KEYS);
  }

  public static MySqlUniqueKeyBuilder builder() {
    return new MySqlUniqueKeyBuilder();
  }

  @Override
  public DbObjectFqn getFqn() {
    return fqn;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public List<MySqlIndexColumn> getKeyParts() {
    return this.keyParts;
  }

  public MySqlIndexProperties getProperties() {
    return this.properties;
  }

  public static class MySqlUniqueKeyBuilder {
    private DbObjectFqn fqn;
    private String description;
    private List<MySqlIndexColumn> keyParts;
    private MySqlIndexProperties properties;

    MySqlUniqueKeyBuilder() {}

    public MySqlUniqueKeyBuilder withFqn(final DbObjectFqn fqn) {
      this.fqn = fqn;
      return this;
    }

    public MySqlUniqueKeyBuilder withDescription(final String description) {
      this.description = description;
      return this;
    }

    public MySqlUniqueKeyBuilder withKeyParts(final List<MySqlIndexColumn> keyParts) {
      this.keyParts = keyParts;
      return this;
    }

    public MySqlUniqueKeyBuilder withProperties(final MySqlIndexProperties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * Fields left unset reach the constructor as null; a null keyParts fails in List.copyOf, while
     * a null description or properties is stored as is.
     */
    public MySqlUniqueKey build() {
      return new MySqlUniqueKey(fqn, description, keyParts, properties);
    }

    public String toString() {
      return "MySqlUniqueKey.MySqlUniqueKeyBuilder(fqn="
              + this.fqn
              + ", description="
              + this.description
              + ", keyParts="
              + this.keyParts
              + ", properties="
              + this.properties
              + ")";
    }
  }
}
