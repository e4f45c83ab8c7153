/*
 * Groups seven server variables as read from one scope of the server, with every value boxed or a
 * String so that any of them can be null when it was not set. MySqlServerProperties keeps two of
 * these, one for global and one for session. Instances are immutable and are made only through the
 * nested builder, whose with-methods each overwrite one field and return the same builder so the
 * calls can be chained.
 */
package com.quabevel.pro.platform.mysql.core.model.property;

import java.beans.ConstructorProperties;

public class MySqlScopedServerProperties {
  private final String sqlMode;
  private final String characterSet;
  private final String collation;
  private final String defaultStorageEngine;
  /**
   * Kept as a boxed Long so that a missing value is null rather than 0, which would be a real
   * packet size.
   */
  private final Long maxAllowedPacket;
  /**
   * Boxed Boolean, so there are three states: true, false, or null when the value is unknown.
   */
  private final Boolean requirePrimaryKey;
  private final String timeZone;

  /**
   * The seven names must stay in the same order as the constructor parameters, since a bean-aware
   * deserializer maps the first name to the first argument and so on. Swapping two String entries
   * here would silently put values into the wrong fields.
   */
  @ConstructorProperties({
    "sqlMode",
    "characterSet",
    "collation",
    "defaultStorageEngine",
    "maxAllowedPacket",
    "requirePrimaryKey",
    "timeZone"
  })
  MySqlScopedServerProperties(
      final String sqlMode,
      final String characterSet,
      final String collation,
      final String defaultStorageEngine,
      final Long maxAllowedPacket,
      final Boolean requirePrimaryKey,
      final String timeZone) {
    this.sqlMode = sqlMode;
    this.characterSet = characterSet;
    this.collation = collation;
    this.defaultStorageEngine = defaultStorageEngine;
    this.maxAllowedPacket = maxAllowedPacket;
    this.requirePrimaryKey = requirePrimaryKey;
    this.timeZone = timeZone;
  }

  public static MySqlScopedServerPropertiesBuilder builder() {
    return new MySqlScopedServerPropertiesBuilder();
  }

  public String getSqlMode() {
    return this.sqlMode;
  }

  public String getCharacterSet() {
    return this.characterSet;
  }

  public String getCollation() {
    return this.collation;
  }

  public String getDefaultStorageEngine() {
    return this.defaultStorageEngine;
  }

  public Long getMaxAllowedPacket() {
    return this.maxAllowedPacket;
  }

  public Boolean getRequirePrimaryKey() {
    return this.requirePrimaryKey;
  }

  public String getTimeZone() {
    return this.timeZone;
  }

  /**
   * A mutable builder with no validation, so calling build() with nothing set gives an object
   * whose getters all return null. If a with-method is called twice, the later value wins, for
   * example withTimeZone("UTC") followed by withTimeZone("SYSTEM") leaves "SYSTEM".
   */
  public static class MySqlScopedServerPropertiesBuilder {
    private String sqlMode;
    private String characterSet;
    private String collation;
    private String defaultStorageEngine;
    private Long maxAllowedPacket;
    private Boolean requirePrimaryKey;
    private String timeZone;

    MySqlScopedServerPropertiesBuilder() {}

    public MySqlScopedServerPropertiesBuilder withSqlMode(final String sqlMode) {
      this.sqlMode = sqlMode;
      return this;
    }

    public MySqlScopedServerPropertiesBuilder withCharacterSet(final String characterSet) {
      this.characterSet = characterSet;
      return this;
    }

    public MySqlScopedServerPropertiesBuilder withCollation(final String collation) {
      this.collation = collation;
      return this;
    }

    public MySqlScopedServerPropertiesBuilder withDefaultStorageEngine(
        final String defaultStorageEngine) {
      this.defaultStorageEngine = defaultStorageEngine;
      return this;
    }

    public MySqlScopedServerPropertiesBuilder withMaxAllowedPacket(final Long maxAllowedPacket) {
      this.maxAllowedPacket = maxAllowedPacket;
      return this;
    }

    public MySqlScopedServerPropertiesBuilder withRequirePrimaryKey(final Boolean requirePrimaryKey) {
      this.requirePrimaryKey = requirePrimaryKey;
      return this;
    }

    public MySqlScopedServerPropertiesBuilder withTimeZone(final String timeZone) {
      this.timeZone = timeZone;
      return this;
    }

    /**
     * Arguments are passed in constructor order. sqlMode, characterSet, collation,
     * defaultStorageEngine and timeZone are all Strings, so the compiler would not catch two of
     * them being swapped.
     */
    public MySqlScopedServerProperties build() {
      return new MySqlScopedServerProperties(
          this.sqlMode,
          this.characterSet,
          this.collation,
          this.defaultStorageEngine,
          this.maxAllowedPacket,
          this.requirePrimaryKey,
          this.timeZone);
    }

    /**
     * Describes the builder's pending values, not a built object. The built class does not
     * override toString.
     */
    @Override
    public String toString() {
      return "MySqlScopedServerProperties.MySqlScopedServerPropertiesBuilder(sqlMode="
          + this.sqlMode
          + ", characterSet="
          + this.characterSet
          + ", collation="
          + this.collation
          + ", defaultStorageEngine="
          + this.defaultStorageEngine
          + ", maxAllowedPacket="
          + this.maxAllowedPacket
          + ", requirePrimaryKey="
          + this.requirePrimaryKey
          + ", timeZone="
          + this.timeZone
          + ")";
    }
  }
}
