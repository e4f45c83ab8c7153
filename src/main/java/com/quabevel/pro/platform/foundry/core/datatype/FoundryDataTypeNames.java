/*
 * Collects the type name strings used by FoundryDataTypes, plus two alias names that it attaches
 * to other types. The private constructor keeps the class from being instantiated.
 */
package com.quabevel.pro.platform.foundry.core.datatype;

@SuppressWarnings("unused")
public final class FoundryDataTypeNames {

    public static final String NAME_BOOLEAN = "BOOLEAN";
    public static final String NAME_BYTE = "BYTE";
    public static final String NAME_SHORT = "SHORT";
    public static final String NAME_INTEGER = "INTEGER";
    public static final String NAME_LONG = "LONG";
    public static final String NAME_FLOAT = "FLOAT";
    public static final String NAME_DOUBLE = "DOUBLE";
    public static final String NAME_DECIMAL = "DECIMAL";
    public static final String NAME_STRING = "STRING";
    public static final String NAME_MAP = "MAP";
    public static final String NAME_ARRAY = "ARRAY";
    public static final String NAME_STRUCT = "STRUCT";
    public static final String NAME_BINARY = "BINARY";
    public static final String NAME_DATE = "DATE";
    public static final String NAME_TIMESTAMP = "TIMESTAMP";

    /**
     * VARCHAR is attached to the STRING description and BIGINT to the LONG description, so neither
     * alias has a description of its own.
     */
    public static final String ALIAS_VARCHAR = "VARCHAR";
    public static final String ALIAS_BIGINT = "BIGINT";

    private FoundryDataTypeNames() {
    }

}
