package com.quabevel.pro.platform.api.dbtree.action;

import com.quabevel.pro.platform.core.dbtree.action.ScriptWithOverrides;

/**
 * A script generated for a tree action; a script that is not executable is a template the user
 * completes first.
 */
public record GeneratedSqlScript(ScriptWithOverrides script, boolean executable) {
}
