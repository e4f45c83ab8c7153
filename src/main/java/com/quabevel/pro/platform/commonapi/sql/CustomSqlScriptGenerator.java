/*
 * Lets a platform supply scripts for its own tree menu commands. An empty Optional means the
 * command is not one the platform generates scripts for.
 */
package com.quabevel.pro.platform.commonapi.sql;

import com.quabevel.pro.platform.api.dbtree.action.GeneratedSqlScript;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

import java.util.List;
import java.util.Optional;

/**
 * A platform instance that generates scripts for its own tree menu commands; empty for other commands.
 */
public interface CustomSqlScriptGenerator {

    Optional<List<GeneratedSqlScript>> generateCustomScripts(String commandName, List<DbObjectFqn> fqns);
}
