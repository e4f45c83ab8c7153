/*
 * Models a MySQL index as an immutable value exposed through the platform Index contract. The
 * constructor, the static fqn helper and the builder all send the path through verifyIndexFqn,
 * which checks it against the database and table category sets with INDEXES last. Column entries
 * are copied during construction. The index type is never stored; getType derives it from the
 * properties on each call.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index;

import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.index.Index;
import com.quabevel.pro.platform.api.model.index.IndexType;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property.MySqlIndexProperties;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property.MySqlIndexType;

import java.util.List;

public class MySqlIndex implements Index, HasDescription {
  private final DbObjectFqn fqn;
  private final String description;
  private final List<MySqlIndexColumn> indexColumns;
  private final MySqlIndexProperties properties;

  public MySqlIndex(
          DbObjectFqn fqn,
          String description,
          List<MySqlIndexColumn> indexColumns,
          MySqlIndexProperties properties) {
    this.fqn = verifyIndexFqn(fqn);
    this.description = description;
    // List.copyOf takes an unmodifiable snapshot, so getIndexColumns can return it directly; a
    // null list or a null element throws NullPointerException, including from a builder that never
    // set the columns.
    this.indexColumns = List.copyOf(indexColumns);
    this.properties = properties;
  }

  @Override
  public IndexType getType() {
    // Each call creates a new MySqlIndexType from properties.getIndexType(); the constructor
    // accepts null properties, but then this call fails with NullPointerException.
    return new MySqlIndexType(properties.getIndexType());
  }

  public static DbObjectFqn fqn(DbObjectFqn tableFqn, DbObjectName indexName) {
    // Appends a component (indexName, INDEXES) to the table path and verifies the result, so
    // callers get only a path the constructor would also accept.
    return verifyIndexFqn(tableFqn.append(new FqnComponent(indexName, EntityCategory.INDEXES)));
  }

  /**
   * Returns what fqn.verify returns rather than the argument itself, and every creation path goes
   * through here.
   */
  private static DbObjectFqn verifyIndexFqn(DbObjectFqn fqn) {
    return fqn.verify(
            MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
            MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
            EntityCategory.INDEXES);
  }

  public static MySqlIndexBuilder builder() {
    return new MySqlIndexBuilder();
  }

  @Override
  public DbObjectFqn getFqn() {
    return fqn;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public List<MySqlIndexColumn> getIndexColumns() {
    return indexColumns;
  }

  public MySqlIndexProperties getProperties() {
    return this.properties;
  }

  public static class MySqlIndexBuilder {
    private DbObjectFqn fqn;
    private String description;
    private List<MySqlIndexColumn> indexColumns;
    private MySqlIndexProperties properties;

    MySqlIndexBuilder() {}

    public MySqlIndexBuilder withFqn(final DbObjectFqn fqn) {
      this.fqn = fqn;
      return this;
    }

    public MySqlIndexBuilder withDescription(final String description) {
      this.description = description;
      return this;
    }

    public MySqlIndexBuilder withIndexColumns(final List<MySqlIndexColumn> indexColumns) {
      this.indexColumns = indexColumns;
      return this;
    }

    public MySqlIndexBuilder withProperties(final MySqlIndexProperties properties) {
      this.properties = properties;
      return this;
    }

    /**
     * Unset fields reach the constructor as null, and a null column list fails there.
     */
    public MySqlIndex build() {
      return new MySqlIndex(this.fqn, this.description, this.indexColumns, this.properties);
    }

    public String toString() {
      return "MySqlIndex.MySqlIndexBuilder(fqn="
              + this.fqn
              + ", description="
              + this.description
              + ", indexColumns="
              + this.indexColumns
              + ", properties="
              + this.properties
              + ")";
    }
  }
}
