/*
 * Translates result-column type names into canonical types through one shared instance. The
 * constructor registers each primary name with its aliases in the base converter, and process
 * forwards the driver's name, JDBC type code, precision and scale to the base lookup.
 */
package com.quabevel.pro.platform.redshift.core.jdbc;

import com.quabevel.pro.dataio.api.CanonicalColumnType;
import com.quabevel.pro.platform.commonapi.datatype.AbstractDataTypeConverter;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeDescription;
import com.quabevel.pro.platform.commonapi.query.execution.reader.OriginalColumnTypeProcessor;

import java.util.List;

/**
 * Maps the type names the driver reports for result columns (the catalog's names, for example int4 or bpchar)
 * to canonical types; other types are read as text.
 */
public final class RedshiftOriginalColumnTypeProcessor extends AbstractDataTypeConverter
        implements OriginalColumnTypeProcessor {
    public static final RedshiftOriginalColumnTypeProcessor REDSHIFT_COLUMN_TYPE_PROCESSOR =
            new RedshiftOriginalColumnTypeProcessor();

    private RedshiftOriginalColumnTypeProcessor() {
        // Aliases let SQL spellings resolve too: "integer" and "int" end on INT32 like "int4", and
        // "bpchar", "char" and "text" all become STRING. Only numeric keeps both precision and
        // scale and only the string entry keeps precision; dates and times keep neither.
        super(List.of(
                type("bool", CanonicalColumnType.BOOL, "boolean"),
                type("int2", CanonicalColumnType.INT16, "smallint"),
                type("int4", CanonicalColumnType.INT32, "integer", "int"),
                type("int8", CanonicalColumnType.INT64, "bigint"),
                type("float4", CanonicalColumnType.FLOAT32, "real"),
                type("float8", CanonicalColumnType.FLOAT64, "double precision"),
                type("numeric", CanonicalColumnType.DECIMAL, "decimal")
                        .withPrecisionSupported(true).withScaleSupported(true),
                type("varchar", CanonicalColumnType.STRING, "character varying", "text", "bpchar", "char")
                        .withPrecisionSupported(true),
                type("date", CanonicalColumnType.DATE),
                type("time", CanonicalColumnType.TIME),
                type("timestamp", CanonicalColumnType.TIMESTAMP, "timestamptz")));
    }

    /**
     * Aliases are copied into an immutable list, so each alias array becomes a fixed part of its
     * description.
     */
    private static DataTypeDescription type(String name, CanonicalColumnType canonicalType, String... aliases) {
        return new DataTypeDescription(name, canonicalType).withAliases(List.of(aliases));
    }

    @Override
    public BaseDataType process(String typeName, int sqlType, Long precision, Integer scale) {
        return getDataType(typeName, sqlType, precision, scale);
    }
}
