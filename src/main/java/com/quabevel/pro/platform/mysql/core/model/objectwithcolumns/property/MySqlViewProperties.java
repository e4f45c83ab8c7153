/*
 * Immutable, builder-made record of a view's definition text, its definer and its SQL security
 * setting, read back through getters.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Builder(setterPrefix = "with")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MySqlViewProperties {
    String definition;
    String definer;
    String sqlSecurity;
}
