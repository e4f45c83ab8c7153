/*
 * Gathers the server-wide facts read from a MySQL server: the version comment, the
 * lower_case_table_names setting as an enum, the system time zone, and two
 * MySqlScopedServerProperties, one for the global scope and one for the session scope. The object
 * is immutable and is made only through MySqlServerPropertiesBuilder. Any field that is left unset
 * stays null, and nothing checks that global and session are both present.
 */
package com.quabevel.pro.platform.mysql.core.model.property;

import java.beans.ConstructorProperties;

public class MySqlServerProperties {
  private final String versionComment;
  /**
   * The raw integer code is converted before it gets here.
   * MySqlLowerCaseTableNames.fromCodeOrThrow maps 0, 1 and 2 and throws on any other code, so this
   * field holds one of three constants or null.
   */
  private final MySqlLowerCaseTableNames lowerCaseTableNames;
  private final String systemTimeZone;
  /**
   * Global and session values are stored as separate objects because the same variable, such as
   * timeZone, can differ between the two scopes.
   */
  private final MySqlScopedServerProperties global;
  private final MySqlScopedServerProperties session;

  /**
   * The property names must follow the parameter order for name-based binding. The first three
   * parameters have different types, but global and session are the same type and would silently
   * swap if their order changed.
   */
  @ConstructorProperties({
    "versionComment",
    "lowerCaseTableNames",
    "systemTimeZone",
    "global",
    "session"
  })
  MySqlServerProperties(
      final String versionComment,
      final MySqlLowerCaseTableNames lowerCaseTableNames,
      final String systemTimeZone,
      final MySqlScopedServerProperties global,
      final MySqlScopedServerProperties session) {
    this.versionComment = versionComment;
    this.lowerCaseTableNames = lowerCaseTableNames;
    this.systemTimeZone = systemTimeZone;
    this.global = global;
    this.session = session;
  }

  public static MySqlServerPropertiesBuilder builder() {
    return new MySqlServerPropertiesBuilder();
  }

  public String getVersionComment() {
    return this.versionComment;
  }

  public MySqlLowerCaseTableNames getLowerCaseTableNames() {
    return this.lowerCaseTableNames;
  }

  public String getSystemTimeZone() {
    return this.systemTimeZone;
  }

  public MySqlScopedServerProperties getGlobal() {
    return this.global;
  }

  public MySqlScopedServerProperties getSession() {
    return this.session;
  }

  /**
   * A chainable builder. Each with-method replaces one field and returns this builder.
   */
  public static class MySqlServerPropertiesBuilder {
    private String versionComment;
    private MySqlLowerCaseTableNames lowerCaseTableNames;
    private String systemTimeZone;
    private MySqlScopedServerProperties global;
    private MySqlScopedServerProperties session;

    MySqlServerPropertiesBuilder() {}

    public MySqlServerPropertiesBuilder withVersionComment(final String versionComment) {
      this.versionComment = versionComment;
      return this;
    }

    public MySqlServerPropertiesBuilder withLowerCaseTableNames(
        final MySqlLowerCaseTableNames lowerCaseTableNames) {
      this.lowerCaseTableNames = lowerCaseTableNames;
      return this;
    }

    public MySqlServerPropertiesBuilder withSystemTimeZone(final String systemTimeZone) {
      this.systemTimeZone = systemTimeZone;
      return this;
    }

    public MySqlServerPropertiesBuilder withGlobal(final MySqlScopedServerProperties global) {
      this.global = global;
      return this;
    }

    public MySqlServerPropertiesBuilder withSession(final MySqlScopedServerProperties session) {
      this.session = session;
      return this;
    }

    /**
     * The nested scoped objects are stored by reference, so the built object shares them with
     * whoever passed them in.
     */
    public MySqlServerProperties build() {
      return new MySqlServerProperties(
          this.versionComment,
          this.lowerCaseTableNames,
          this.systemTimeZone,
          this.global,
          this.session);
    }

    /**
     * global and session are shown through MySqlScopedServerProperties' own toString, which that
     * class does not override.
     */
    @Override
    public String toString() {
      return "MySqlServerProperties.MySqlServerPropertiesBuilder(versionComment="
          + this.versionComment
          + ", lowerCaseTableNames="
          + this.lowerCaseTableNames
          + ", systemTimeZone="
          + this.systemTimeZone
          + ", global="
          + this.global
          + ", session="
          + this.session
          + ")";
    }
  }
}
