/*
 * Fills fixed MySQL statement templates with names and fragments supplied by the caller. Each
 * method is a single String.formatted call that inserts its arguments verbatim, with no quoting or
 * escaping. Callers must therefore pass names and paths already in the form they want in the SQL.
 * Every result ends with a semicolon.
 */
package com.quabevel.pro.platform.mysql.core.sql.customscript;

public final class MySqlMenuSqlGenerator {

    private static final String DROP_INDEX_PATTERN = "ALTER TABLE %s DROP INDEX %s;";
    private static final String DROP_PRIMARY_KEY_PATTERN = "ALTER TABLE %s DROP PRIMARY KEY;";
    private static final String DROP_FOREIGN_KEY_PATTERN = "ALTER TABLE %s DROP FOREIGN KEY %s;";
    private static final String DROP_CHECK_PATTERN = "ALTER TABLE %s DROP CHECK %s;";
    private static final String DROP_TRIGGER_PATTERN = "DROP TRIGGER %s;";
    private static final String RENAME_INDEX_PATTERN = "ALTER TABLE %s RENAME INDEX %s TO %s;";
    /**
     * The trailing %s places the referential actions right after the closing parenthesis with no
     * space, so a non-empty value needs a leading space, as in " ON DELETE CASCADE".
     */
    private static final String ADD_FOREIGN_KEY_PATTERN = "ALTER TABLE %s ADD CONSTRAINT %s " +
                                                          "FOREIGN KEY (%s) REFERENCES %s (%s)%s;";
    /**
     * The definition follows CHECK directly, so it must carry its own parentheses.
     */
    private static final String ADD_CHECK_PATTERN = "ALTER TABLE %s ADD CONSTRAINT %s CHECK %s%s;";
    /**
     * Key options are appended after the closing parenthesis without a space, which matches
     * MySqlKeyDdlUtil.keyOptions, whose clauses begin with a space or are empty.
     */
    private static final String ADD_PRIMARY_KEY_PATTERN = "ALTER TABLE %s ADD PRIMARY KEY (%s)%s;";
    private static final String ADD_UNIQUE_KEY_PATTERN = "ALTER TABLE %s ADD UNIQUE KEY %s (%s)%s;";
    private static final String NOT_ENFORCED_CLAUSE = " NOT ENFORCED";

    private MySqlMenuSqlGenerator() {
    }

    public static String dropIndex(String tableName, String indexName) {
        return DROP_INDEX_PATTERN.formatted(tableName, indexName);
    }

    public static String dropPrimaryKey(String tableName) {
        return DROP_PRIMARY_KEY_PATTERN.formatted(tableName);
    }

    public static String dropForeignKey(String tableName, String foreignKeyName) {
        return DROP_FOREIGN_KEY_PATTERN.formatted(tableName, foreignKeyName);
    }

    public static String dropCheckConstraint(String tableName, String checkConstraintName) {
        return DROP_CHECK_PATTERN.formatted(tableName, checkConstraintName);
    }

    public static String dropTrigger(String triggerName) {
        return DROP_TRIGGER_PATTERN.formatted(triggerName);
    }

    public static String renameIndex(String tableName, String indexName, String newName) {
        return RENAME_INDEX_PATTERN.formatted(tableName, indexName, newName);
    }

    public static String addForeignKey(String tableName, String foreignKeyName, String columns,
                                       String referencedTablePath, String referencedColumns,
                                       String referentialActions) {
        return ADD_FOREIGN_KEY_PATTERN.formatted(tableName, foreignKeyName, columns,
                                                referencedTablePath, referencedColumns, referentialActions);
    }

    /**
     * Passing enforced as false appends NOT ENFORCED. For example, t, c, "(a > 0)" and false give
     * "ALTER TABLE t ADD CONSTRAINT c CHECK (a > 0) NOT ENFORCED;".
     */
    public static String addCheckConstraint(String tableName, String checkConstraintName, String definition, boolean enforced) {
        return ADD_CHECK_PATTERN.formatted(tableName, checkConstraintName, definition, enforced ? "" : NOT_ENFORCED_CLAUSE);
    }

    public static String addPrimaryKey(String tableName, String keyParts, String keyOptions) {
        return ADD_PRIMARY_KEY_PATTERN.formatted(tableName, keyParts, keyOptions);
    }

    /**
     * For example, t, uk, "a, b" and "" give "ALTER TABLE t ADD UNIQUE KEY uk (a, b);".
     */
    public static String addUniqueKey(String tableName, String uniqueKeyName, String keyParts, String keyOptions) {
        return ADD_UNIQUE_KEY_PATTERN.formatted(tableName, uniqueKeyName, keyParts, keyOptions);
    }
}
