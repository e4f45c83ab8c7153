/*
 * Turns a new bare name into the platform's rename statement for a view that was bound when the
 * generator was made.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

/** Renames a view, keeping it where it is; the new name is unqualified. */
@FunctionalInterface
public interface RenameViewWithNewNameSqlGenerator {
    String generateRename(String newName);
}
