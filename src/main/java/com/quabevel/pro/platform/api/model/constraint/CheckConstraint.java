/*
 * A check constraint, modelled as a key, with its definition text.
 */
package com.quabevel.pro.platform.api.model.constraint;

public interface CheckConstraint extends Key {
    String getDefinition();
}
