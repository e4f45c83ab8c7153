/*
 * Holds the settings of a MySQL check constraint: its definition text and whether it is enforced.
 * Instances come from the nested builder or from java.beans tooling, which can use the
 * package-private constructor because @ConstructorProperties names its arguments.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.property;

import java.beans.ConstructorProperties;

public class MySqlCheckConstraintProperties {
  private final String definition;
  private final boolean enforced;

  @ConstructorProperties({"definition", "enforced"})
  MySqlCheckConstraintProperties(final String definition, final boolean enforced) {
    this.definition = definition;
    this.enforced = enforced;
  }

  public static MySqlCheckConstraintPropertiesBuilder builder() {
    return new MySqlCheckConstraintPropertiesBuilder();
  }

  public String getDefinition() {
    return this.definition;
  }

  public boolean isEnforced() {
    return this.enforced;
  }

  public static class MySqlCheckConstraintPropertiesBuilder {
    private String definition;
    /**
     * A primitive boolean, so if withEnforced is never called it stays false and the built
     * constraint counts as not enforced.
     */
    private boolean enforced;

    MySqlCheckConstraintPropertiesBuilder() {}

    public MySqlCheckConstraintPropertiesBuilder withDefinition(final String definition) {
      this.definition = definition;
      return this;
    }

    public MySqlCheckConstraintPropertiesBuilder withEnforced(final boolean enforced) {
      this.enforced = enforced;
      return this;
    }

    /**
     * Nothing is validated; a definition left unset is passed on as null.
     */
    public MySqlCheckConstraintProperties build() {
      return new MySqlCheckConstraintProperties(this.definition, this.enforced);
    }

    public String toString() {
      return "MySqlCheckConstraintProperties.MySqlCheckConstraintPropertiesBuilder(definition="
              + this.definition
              + ", enforced="
              + this.enforced
              + ")";
    }
  }
}
