/*
 * Makes MySQL constraints implementing this interface report that their names are not generated.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint;

import com.quabevel.pro.platform.api.model.constraint.Key;

public interface MySqlConstraint extends Key {
  @Override
  default Boolean getIsNameGenerated() {
    return false;
  }
}
