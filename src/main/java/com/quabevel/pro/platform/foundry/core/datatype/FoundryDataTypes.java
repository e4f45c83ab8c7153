/*
 * Defines one description per Foundry type name, pairing it with a canonical column type, and
 * exposes them as the fixed primitive list that FoundryDataTypeConverter is built from.
 */
package com.quabevel.pro.platform.foundry.core.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeDescription;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
public final class FoundryDataTypes {

    public static final DataTypeDescription BOOLEAN =
            new DataTypeDescription(FoundryDataTypeNames.NAME_BOOLEAN, CanonicalColumnType.BOOL);
    public static final DataTypeDescription BYTE =
            new DataTypeDescription(FoundryDataTypeNames.NAME_BYTE, CanonicalColumnType.INT8);
    public static final DataTypeDescription SHORT =
            new DataTypeDescription(FoundryDataTypeNames.NAME_SHORT, CanonicalColumnType.INT16);
    public static final DataTypeDescription INTEGER =
            new DataTypeDescription(FoundryDataTypeNames.NAME_INTEGER, CanonicalColumnType.INT32);
    /**
     * LONG also answers to BIGINT, and STRING to VARCHAR, through their aliases.
     */
    public static final DataTypeDescription LONG =
            new DataTypeDescription(FoundryDataTypeNames.NAME_LONG, CanonicalColumnType.INT64)
                    .withAliases(List.of(FoundryDataTypeNames.ALIAS_BIGINT));
    public static final DataTypeDescription FLOAT =
            new DataTypeDescription(FoundryDataTypeNames.NAME_FLOAT, CanonicalColumnType.FLOAT32);
    public static final DataTypeDescription DOUBLE =
            new DataTypeDescription(FoundryDataTypeNames.NAME_DOUBLE, CanonicalColumnType.FLOAT64);
    public static final DataTypeDescription DECIMAL =
            new DataTypeDescription(FoundryDataTypeNames.NAME_DECIMAL, CanonicalColumnType.DECIMAL);
    public static final DataTypeDescription STRING =
            new DataTypeDescription(FoundryDataTypeNames.NAME_STRING, CanonicalColumnType.STRING)
                    .withAliases(List.of(FoundryDataTypeNames.ALIAS_VARCHAR));
    /**
     * MAP, ARRAY, STRUCT and BINARY have no closer canonical type here, so all four map to STRING.
     */
    public static final DataTypeDescription MAP =
            new DataTypeDescription(FoundryDataTypeNames.NAME_MAP, CanonicalColumnType.STRING);
    public static final DataTypeDescription ARRAY =
            new DataTypeDescription(FoundryDataTypeNames.NAME_ARRAY, CanonicalColumnType.STRING);
    public static final DataTypeDescription STRUCT =
            new DataTypeDescription(FoundryDataTypeNames.NAME_STRUCT, CanonicalColumnType.STRING);
    public static final DataTypeDescription BINARY =
            new DataTypeDescription(FoundryDataTypeNames.NAME_BINARY, CanonicalColumnType.STRING);
    public static final DataTypeDescription DATE =
            new DataTypeDescription(FoundryDataTypeNames.NAME_DATE, CanonicalColumnType.DATE);
    public static final DataTypeDescription TIMESTAMP =
            new DataTypeDescription(FoundryDataTypeNames.NAME_TIMESTAMP, CanonicalColumnType.TIMESTAMP);

    /**
     * Holds all fifteen descriptions above in declaration order; a new constant must be added here
     * too, or it is missing from what the converter is built with.
     */
    private static final List<DataTypeDescription> PRIMITIVE_DATA_TYPES = List.of(
            BOOLEAN,
            BYTE,
            SHORT,
            INTEGER,
            LONG,
            FLOAT,
            DOUBLE,
            DECIMAL,
            STRING,
            MAP,
            ARRAY,
            STRUCT,
            BINARY,
            DATE,
            TIMESTAMP
    );

    private FoundryDataTypes() {
    }

    /**
     * Returns the List.of list itself, which is unmodifiable, so callers cannot change the shared
     * set.
     */
    public static Collection<DataTypeDescription> getPrimitiveDataTypes() {
        return PRIMITIVE_DATA_TYPES;
    }

}
