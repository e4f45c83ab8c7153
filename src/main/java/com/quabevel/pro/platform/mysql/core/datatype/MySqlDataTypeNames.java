/*
 * Holds MySQL data type names and aliases as string constants, with a private constructor and no
 * logic. Every value is spelled in uppercase. The UNSIGNED variants and DOUBLE PRECISION are two
 * words joined by one space, so code comparing against them must use the exact string.
 */
package com.quabevel.pro.platform.mysql.core.datatype;

public final class MySqlDataTypeNames {
    // Numeric data types.
    public static final String NAME_TINYINT = "TINYINT";
    public static final String NAME_TINYINT_UNSIGNED = "TINYINT UNSIGNED";
    public static final String NAME_SMALLINT = "SMALLINT";
    public static final String NAME_SMALLINT_UNSIGNED = "SMALLINT UNSIGNED";
    public static final String NAME_MEDIUMINT = "MEDIUMINT";
    public static final String NAME_MEDIUMINT_UNSIGNED = "MEDIUMINT UNSIGNED";
    public static final String NAME_INT = "INT";
    public static final String NAME_INT_UNSIGNED = "INT UNSIGNED";
    public static final String NAME_BIGINT = "BIGINT";
    public static final String NAME_BIGINT_UNSIGNED = "BIGINT UNSIGNED";
    public static final String NAME_DECIMAL = "DECIMAL";
    public static final String NAME_FLOAT = "FLOAT";
    public static final String NAME_DOUBLE = "DOUBLE";
    /**
     * BIT is grouped with numbers here, but MySqlDataTypeChecker keeps it out of its numeric set
     * and treats it as string-like.
     */
    public static final String NAME_BIT = "BIT";
    // Aliases of numeric data types.
    public static final String ALIAS_INTEGER = "INTEGER";
    public static final String ALIAS_INTEGER_UNSIGNED = "INTEGER UNSIGNED";

    public static final String ALIAS_NUMERIC = "NUMERIC";
    public static final String ALIAS_DEC = "DEC";
    public static final String ALIAS_FIXED = "FIXED";

    public static final String ALIAS_DOUBLE_PRECISION = "DOUBLE PRECISION";
    public static final String ALIAS_REAL = "REAL";

    /**
     * MySqlDataTypeChecker.isBooleanDataType returns false for any name, so these strings are not
     * classified as boolean there.
     */
    public static final String ALIAS_BOOL = "BOOL";
    public static final String ALIAS_BOOLEAN = "BOOLEAN";

    // Date/time data types.
    public static final String NAME_DATE = "DATE";
    public static final String NAME_TIME = "TIME";
    public static final String NAME_DATETIME = "DATETIME";
    public static final String NAME_TIMESTAMP = "TIMESTAMP";
    public static final String NAME_YEAR = "YEAR";

    // String data types.
    public static final String NAME_CHAR = "CHAR";
    public static final String NAME_VARCHAR = "VARCHAR";
    public static final String NAME_TINYTEXT = "TINYTEXT";
    public static final String NAME_TEXT = "TEXT";
    public static final String NAME_MEDIUMTEXT = "MEDIUMTEXT";
    public static final String NAME_LONGTEXT = "LONGTEXT";
    /**
     * ENUM and SET appear among the string names here, and the checker likewise counts them as
     * strings as well as giving each its own set.
     */
    public static final String NAME_ENUM = "ENUM";
    public static final String NAME_SET = "SET";

    // Binary data types.
    public static final String NAME_BINARY = "BINARY";
    public static final String NAME_VARBINARY = "VARBINARY";
    public static final String NAME_TINYBLOB = "TINYBLOB";
    public static final String NAME_BLOB = "BLOB";
    public static final String NAME_MEDIUMBLOB = "MEDIUMBLOB";
    public static final String NAME_LONGBLOB = "LONGBLOB";
    // JSON data type.
    public static final String NAME_JSON = "JSON";

    // Spatial data types.
    public static final String NAME_GEOMETRY = "GEOMETRY";
    public static final String NAME_POINT = "POINT";
    public static final String NAME_LINESTRING = "LINESTRING";
    public static final String NAME_POLYGON = "POLYGON";
    public static final String NAME_MULTIPOINT = "MULTIPOINT";
    public static final String NAME_MULTILINESTRING = "MULTILINESTRING";
    public static final String NAME_MULTIPOLYGON = "MULTIPOLYGON";
    public static final String NAME_GEOMETRYCOLLECTION = "GEOMETRYCOLLECTION";

    /**
     * Private and empty, so no instances are created; only the static constants are meant to be
     * read.
     */
    private MySqlDataTypeNames() {
    }
}
