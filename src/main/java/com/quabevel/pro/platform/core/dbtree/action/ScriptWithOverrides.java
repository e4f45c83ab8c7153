package com.quabevel.pro.platform.core.dbtree.action;

import java.util.Map;

/**
 * SQL with the connection overrides it runs with, for example the database it is in.
 */
public record ScriptWithOverrides(String sql, Map<String, Object> overrides) {
}
