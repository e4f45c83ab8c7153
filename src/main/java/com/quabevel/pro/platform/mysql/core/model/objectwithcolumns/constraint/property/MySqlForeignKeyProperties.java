/*
 * Holds the update and delete rules of a MySQL foreign key as plain strings, kept exactly as given
 * with no parsing or validation. The nested builder is the public way to create an instance; the
 * package-private constructor carries @ConstructorProperties so java.beans tooling can map the two
 * properties onto its arguments.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property;

import java.beans.ConstructorProperties;

public class MySqlForeignKeyProperties {
  /** UPDATE_RULE */
  private final String updateRule;

  /** DELETE_RULE */
  private final String deleteRule;

  @ConstructorProperties({"updateRule", "deleteRule"})
  MySqlForeignKeyProperties(final String updateRule, final String deleteRule) {
    this.updateRule = updateRule;
    this.deleteRule = deleteRule;
  }

  public static MySqlForeignKeyPropertiesBuilder builder() {
    return new MySqlForeignKeyPropertiesBuilder();
  }

  public String getUpdateRule() {
    return this.updateRule;
  }

  public String getDeleteRule() {
    return this.deleteRule;
  }

  public static class MySqlForeignKeyPropertiesBuilder {
    private String updateRule;
    private String deleteRule;

    MySqlForeignKeyPropertiesBuilder() {}

    public MySqlForeignKeyPropertiesBuilder withUpdateRule(final String updateRule) {
      this.updateRule = updateRule;
      return this;
    }

    public MySqlForeignKeyPropertiesBuilder withDeleteRule(final String deleteRule) {
      this.deleteRule = deleteRule;
      return this;
    }

    /**
     * Either rule left unset is passed on as null; nothing here fills in a default.
     */
    public MySqlForeignKeyProperties build() {
      return new MySqlForeignKeyProperties(this.updateRule, this.deleteRule);
    }

    public String toString() {
      return "MySqlForeignKeyProperties.MySqlForeignKeyPropertiesBuilder(updateRule="
              + this.updateRule
              + ", deleteRule="
              + this.deleteRule
              + ")";
    }
  }
}
