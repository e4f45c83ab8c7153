/*
 * Immutable holder for an index's type string and visible flag, created through a builder whose
 * setters use the with prefix.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Builder(setterPrefix = "with")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MySqlIndexProperties {
    String indexType;
    boolean visible;
}
