/*
 * Builds MySQL statements for the drop and rename menu actions of the database tree.
 * generateCustomScripts maps the command code to a MySqlMenuScriptCommand and dispatches on it,
 * and an unrecognized code yields an empty Optional. Each action first checks that every selected
 * object has a category it handles. If any object does not, the whole selection gets an empty
 * Optional. Otherwise each object maps, in input order, to one script that carries its SQL and the
 * database overrides from MySqlSqlPathAndOverridesGenerator.
 */
package com.quabevel.pro.platform.mysql.core.sql.customscript;

import com.quabevel.pro.platform.api.dbtree.action.GeneratedSqlScript;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.core.dbtree.action.ScriptWithOverrides;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class MySqlCustomMenuScriptGenerator {

    private MySqlCustomMenuScriptGenerator() {
    }

    public static Optional<List<GeneratedSqlScript>> generateCustomScripts(String command, List<DbObjectFqn> fqns) {
        return MySqlMenuScriptCommand.of(command)
                                     .flatMap(menuCommand -> switch (menuCommand) {
                                         case DROP -> generateDrop(fqns);
                                         case RENAME -> generateRename(fqns);
                                     });
    }

    /**
     * allMatch is true for an empty list, so an empty selection yields Optional.of(an empty list)
     * rather than an empty Optional.
     */
    private static Optional<List<GeneratedSqlScript>> generateDrop(List<DbObjectFqn> fqns) {
        if (!fqns.stream().allMatch(MySqlCustomMenuScriptGenerator::isDroppableHere)) {
            return Optional.empty();
        }
        return Optional.of(fqns.stream().map(MySqlCustomMenuScriptGenerator::dropScript).toList());
    }

    private static boolean isDroppableHere(DbObjectFqn fqn) {
        return fqn.getCategoryOrThrow().is(EntityCategory.PRIMARY_KEYS,
                                           EntityCategory.UNIQUE_KEYS,
                                           EntityCategory.INDEXES,
                                           EntityCategory.FOREIGN_KEYS,
                                           EntityCategory.REFERENCED_BY,
                                           EntityCategory.CHECK_CONSTRAINTS,
                                           EntityCategory.TRIGGERS);
    }

    /**
     * Only categories that passed isDroppableHere reach this method, so UNIQUE_KEYS and INDEXES
     * both fall through to the final dropIndex. REFERENCED_BY is checked first because its table
     * and overrides come from a different object.
     */
    private static GeneratedSqlScript dropScript(DbObjectFqn fqn) {
        EntityCategory category = fqn.getCategoryOrThrow();
        if (category.is(EntityCategory.REFERENCED_BY)) {
            return referencedByDropScript(fqn);
        }
        if (category.is(EntityCategory.TRIGGERS)) {
            return script(MySqlMenuSqlGenerator.dropTrigger(name(fqn)), databaseOverride(fqn));
        }
        if (category.is(EntityCategory.PRIMARY_KEYS)) {
            return script(MySqlMenuSqlGenerator.dropPrimaryKey(tableName(fqn)), databaseOverride(fqn));
        }
        if (category.is(EntityCategory.FOREIGN_KEYS)) {
            return script(MySqlMenuSqlGenerator.dropForeignKey(tableName(fqn), name(fqn)), databaseOverride(fqn));
        }
        if (category.is(EntityCategory.CHECK_CONSTRAINTS)) {
            return script(MySqlMenuSqlGenerator.dropCheckConstraint(tableName(fqn), name(fqn)), databaseOverride(fqn));
        }
        return script(MySqlMenuSqlGenerator.dropIndex(tableName(fqn), name(fqn)), databaseOverride(fqn));
    }

    /**
     * The foreign key is dropped from the table held as the extra object, not from this object's
     * parent, so both the table name and the database overrides come from that object. The cast
     * throws ClassCastException if the extra object is not a DbObjectFqn.
     */
    private static GeneratedSqlScript referencedByDropScript(DbObjectFqn fqn) {
        DbObjectFqn childTableFqn = (DbObjectFqn) fqn.getExtraObjectOrThrow();
        return script(MySqlMenuSqlGenerator.dropForeignKey(childTableFqn.getObjectNameOrThrow().getName(), name(fqn)),
                      MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(childTableFqn));
    }

    private static Optional<List<GeneratedSqlScript>> generateRename(List<DbObjectFqn> fqns) {
        if (!fqns.stream().allMatch(MySqlCustomMenuScriptGenerator::isRenamableHere)) {
            return Optional.empty();
        }
        return Optional.of(fqns.stream().map(MySqlCustomMenuScriptGenerator::renameScript).toList());
    }

    private static boolean isRenamableHere(DbObjectFqn fqn) {
        return fqn.getCategoryOrThrow().is(EntityCategory.UNIQUE_KEYS, EntityCategory.INDEXES);
    }

    /**
     * The statement names the parent table and the selected index, with the overrides of the
     * selected object.
     */
    private static GeneratedSqlScript renameScript(DbObjectFqn fqn) {
        return script(MySqlMenuSqlGenerator.renameIndex(tableName(fqn), name(fqn), ""), databaseOverride(fqn));
    }

    /**
     * Every script built here passes false as the second GeneratedSqlScript argument.
     */
    private static GeneratedSqlScript script(String sql, Map<String, Object> overrides) {
        return new GeneratedSqlScript(new ScriptWithOverrides(sql, overrides), false);
    }

    /**
     * The parent object's name serves as the table name in the ALTER TABLE statements.
     */
    private static String tableName(DbObjectFqn fqn) {
        return fqn.getParentObjectNameOrThrow().getName();
    }

    private static String name(DbObjectFqn fqn) {
        return fqn.getObjectNameOrThrow().getName();
    }

    private static Map<String, Object> databaseOverride(DbObjectFqn fqn) {
        return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
    }
}
