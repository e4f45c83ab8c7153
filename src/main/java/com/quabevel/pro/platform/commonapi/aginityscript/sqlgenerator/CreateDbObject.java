package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

/** A CREATE statement, the SQL path of what it creates and where the source query stands in it. */
public record CreateDbObject(String query, String sqlPath, QueryRange range) {
}
