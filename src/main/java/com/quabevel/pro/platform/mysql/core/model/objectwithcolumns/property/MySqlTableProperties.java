/*
 * Immutable, builder-made record of a table's storage engine, its collation and its creation time,
 * held as a JDBC Timestamp.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Builder(setterPrefix = "with")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MySqlTableProperties {
    String engine;
    String collation;
    Timestamp createTime;
}
