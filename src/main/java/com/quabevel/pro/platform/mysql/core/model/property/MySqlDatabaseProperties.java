/*
 * Holds a database's character set and collation as two immutable strings. Callers fill a
 * MySqlDatabasePropertiesBuilder through its with-methods and call build(), because the
 * constructor is package-private. Either value stays null when its setter is never called.
 */
package com.quabevel.pro.platform.mysql.core.model.property;

import java.beans.ConstructorProperties;

public class MySqlDatabaseProperties {
  private final String characterSet;
  private final String collation;

  @ConstructorProperties({"characterSet", "collation"})
  MySqlDatabaseProperties(final String characterSet, final String collation) {
    this.characterSet = characterSet;
    this.collation = collation;
  }

  public static MySqlDatabasePropertiesBuilder builder() {
    return new MySqlDatabasePropertiesBuilder();
  }

  public String getCharacterSet() {
    return this.characterSet;
  }

  public String getCollation() {
    return this.collation;
  }

  public static class MySqlDatabasePropertiesBuilder {
    private String characterSet;
    private String collation;

    MySqlDatabasePropertiesBuilder() {}

    public MySqlDatabasePropertiesBuilder withCharacterSet(final String characterSet) {
      this.characterSet = characterSet;
      return this;
    }

    public MySqlDatabasePropertiesBuilder withCollation(final String collation) {
      this.collation = collation;
      return this;
    }

    /**
     * Each call returns a new instance from the builder's current values, so one builder can
     * produce several objects.
     */
    public MySqlDatabaseProperties build() {
      return new MySqlDatabaseProperties(this.characterSet, this.collation);
    }

    @Override
    public String toString() {
      return "MySqlDatabaseProperties.MySqlDatabasePropertiesBuilder(characterSet="
          + this.characterSet
          + ", collation="
          + this.collation
          + ")";
    }
  }
}
