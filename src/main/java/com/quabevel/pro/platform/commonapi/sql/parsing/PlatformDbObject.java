package com.quabevel.pro.platform.commonapi.sql.parsing;

/**
 * A table or column as completion knows it; {@code type} is the column type or other extra text.
 */
public record PlatformDbObject(String name, String schema, String database, String type, int position) {
}
