/*
 * Turns a new bare name into the platform's rename statement for a table that was bound when the
 * generator was made.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

/** Renames a table, keeping it where it is; the new name is unqualified. */
@FunctionalInterface
public interface RenameTableWithNewNameSqlGenerator {
    String generateRename(String newName);
}
