/*
 * Declares the Teradata types as descriptions, each tying a name and its aliases to a canonical
 * column type and saying whether a precision or scale is taken. PRIMITIVE_DATA_TYPES gathers all
 * of them in one list. isOneOf asks each given description whether it answers to a type name, so
 * the generators test a whole family (character, numeric) in one call.
 */
package com.quabevel.pro.platform.teradata.core.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeDescription;

import java.util.List;

/**
 * The Teradata column types an import can create.
 */
public final class TeradataDataTypes {
    public static final DataTypeDescription BYTEINT = new DataTypeDescription("BYTEINT", CanonicalColumnType.INT8);
    public static final DataTypeDescription SMALLINT = new DataTypeDescription("SMALLINT", CanonicalColumnType.INT16);
    /**
     * INT is registered as a second name for INTEGER.
     */
    public static final DataTypeDescription INTEGER = new DataTypeDescription("INTEGER", CanonicalColumnType.INT32)
            .withAliases(List.of("INT"));
    public static final DataTypeDescription BIGINT = new DataTypeDescription("BIGINT", CanonicalColumnType.INT64);
    /**
     * The only type taking both precision and scale, which the DDL writes as (p, s).
     */
    public static final DataTypeDescription DECIMAL = new DataTypeDescription("DECIMAL", CanonicalColumnType.DECIMAL)
            .withAliases(List.of("NUMERIC", "DEC"))
            .withPrecisionSupported(true)
            .withScaleSupported(true);
    public static final DataTypeDescription FLOAT = new DataTypeDescription("FLOAT", CanonicalColumnType.FLOAT64)
            .withAliases(List.of("REAL", "DOUBLE PRECISION"));
    /**
     * CHAR, VARCHAR and CLOB take a length as precision; these three are the ones that can get
     * CHARACTER SET UNICODE in the table DDL.
     */
    public static final DataTypeDescription CHAR = new DataTypeDescription("CHAR", CanonicalColumnType.STRING)
            .withAliases(List.of("CHARACTER"))
            .withPrecisionSupported(true);
    public static final DataTypeDescription VARCHAR = new DataTypeDescription("VARCHAR", CanonicalColumnType.STRING)
            .withAliases(List.of("CHARACTER VARYING"))
            .withPrecisionSupported(true);
    public static final DataTypeDescription CLOB = new DataTypeDescription("CLOB", CanonicalColumnType.STRING)
            .withAliases(List.of("CHARACTER LARGE OBJECT"))
            .withPrecisionSupported(true);
    public static final DataTypeDescription DATE = new DataTypeDescription("DATE", CanonicalColumnType.DATE);
    public static final DataTypeDescription TIME = new DataTypeDescription("TIME", CanonicalColumnType.TIME)
            .withPrecisionSupported(true);
    public static final DataTypeDescription TIMESTAMP = new DataTypeDescription("TIMESTAMP",
            CanonicalColumnType.TIMESTAMP)
            .withPrecisionSupported(true);
    public static final DataTypeDescription BYTE = new DataTypeDescription("BYTE", CanonicalColumnType.BINARY)
            .withPrecisionSupported(true);
    public static final DataTypeDescription VARBYTE = new DataTypeDescription("VARBYTE", CanonicalColumnType.BINARY)
            .withPrecisionSupported(true);
    /**
     * Also canonical STRING and quoted like text on insert, but not among the character types that
     * get UNICODE.
     */
    public static final DataTypeDescription JSON = new DataTypeDescription("JSON", CanonicalColumnType.STRING)
            .withPrecisionSupported(true);

    public static final List<DataTypeDescription> PRIMITIVE_DATA_TYPES = List.of(BYTEINT, SMALLINT, INTEGER, BIGINT,
            DECIMAL, FLOAT, CHAR, VARCHAR, CLOB, DATE, TIME, TIMESTAMP, BYTE, VARBYTE, JSON);

    private TeradataDataTypes() {
    }

    /**
     * Stops at the first match; with no types given it returns false.
     */
    public static boolean isOneOf(String typeName, DataTypeDescription... types) {
        for (DataTypeDescription type : types) {
            if (type.isNamed(typeName)) {
                return true;
            }
        }
        return false;
    }
}
