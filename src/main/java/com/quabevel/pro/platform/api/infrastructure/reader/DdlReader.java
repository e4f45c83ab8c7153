/*
 * Contract for producing DDL scripts, each carrying its own overrides.
 */
package com.quabevel.pro.platform.api.infrastructure.reader;

import com.quabevel.pro.platform.api.dbtree.action.ExecutableScriptWithOverrides;

import java.util.List;

/**
 * Reads the DDL of a set of objects, one script per object.
 */
public interface DdlReader {
    List<ExecutableScriptWithOverrides> readScripts();
}
