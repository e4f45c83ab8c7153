package com.quabevel.pro.platform.api.dbtree.action;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;

import java.util.List;
import java.util.Map;

/**
 * A script for objects of the tree, with the connection overrides it runs with.
 */
public record ExecutableScriptWithOverrides(ExecutableSqlScript script, Map<String, Object> overrides,
        List<DbObjectFqn> fqns) {
}
