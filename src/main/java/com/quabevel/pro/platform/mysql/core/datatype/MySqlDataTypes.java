/*
 * Catalogue of MySQL column types, each tied to a canonical column type and tagged with whether it
 * takes a precision or scale, the value used when that is omitted, alternate names and the types a
 * column may be converted to. Every description is a static constant built during class
 * initialisation. PRIMITIVE_DATA_TYPES gathers them, and PLATFORM_TYPE_REPRESENTATIONS is derived
 * from that list minus the names in HIDE_FROM_UI_DATA_TYPES. Because static fields initialise in
 * declaration order, both of those must stay declared above PLATFORM_TYPE_REPRESENTATIONS, or the
 * builder would read null.
 */
package com.quabevel.pro.platform.mysql.core.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeDescription;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypeRepresentation;

import java.util.List;
import java.util.Set;

/**
 * Holder of constants only; it is final and has a private constructor, so it is never instantiated
 * or subclassed.
 */
public final class MySqlDataTypes {
    /**
     * Passed as the first list to every withConvertibleTo call in this class, so each convertible
     * type also lists these two string types as targets.
     */
    public static final List<String> UNIVERSAL_TYPES = List.of("VARCHAR", "TEXT");
    /**
     * Plain strings that must match the getName values of the thirteen numeric descriptions below
     * exactly; renaming a description does not update this list.
     */
    public static final List<String> NUMERIC_TYPES = List.of("TINYINT", "TINYINT UNSIGNED", "SMALLINT", "SMALLINT UNSIGNED",
            "MEDIUMINT", "MEDIUMINT UNSIGNED", "INT", "INT UNSIGNED", "BIGINT", "BIGINT UNSIGNED", "DECIMAL",
            "FLOAT", "DOUBLE");

    /**
     * The BOOL and BOOLEAN aliases let those names resolve to this description, since MySQL treats
     * boolean columns as TINYINT.
     */
    public static final DataTypeDescription TINYINT = new DataTypeDescription("TINYINT", CanonicalColumnType.INT8)
            .withAliases(List.of("BOOL", "BOOLEAN"))
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription TINYINT_UNSIGNED = new DataTypeDescription("TINYINT UNSIGNED", CanonicalColumnType.UINT8)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription SMALLINT = new DataTypeDescription("SMALLINT", CanonicalColumnType.INT16)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription SMALLINT_UNSIGNED = new DataTypeDescription("SMALLINT UNSIGNED", CanonicalColumnType.UINT16)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription MEDIUMINT = new DataTypeDescription("MEDIUMINT", CanonicalColumnType.INT32)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    /**
     * Mapped to signed INT32 rather than an unsigned canonical type; the unsigned 24-bit range, up
     * to 16,777,215, still fits inside INT32.
     */
    public static final DataTypeDescription MEDIUMINT_UNSIGNED = new DataTypeDescription("MEDIUMINT UNSIGNED", CanonicalColumnType.INT32)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription INT = new DataTypeDescription("INT", CanonicalColumnType.INT32)
            .withAliases(List.of("INTEGER"))
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription INT_UNSIGNED = new DataTypeDescription("INT UNSIGNED", CanonicalColumnType.UINT32)
            .withAliases(List.of("INTEGER UNSIGNED"))
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription BIGINT = new DataTypeDescription("BIGINT", CanonicalColumnType.INT64)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription BIGINT_UNSIGNED = new DataTypeDescription("BIGINT UNSIGNED", CanonicalColumnType.UINT64)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    /**
     * A bare DECIMAL is described as DECIMAL(10,0): the no-precision value 10 and the no-scale
     * value 0 stand in when a column omits them, as MySQL does.
     */
    public static final DataTypeDescription DECIMAL = new DataTypeDescription("DECIMAL", CanonicalColumnType.DECIMAL)
            .withPrecisionSupported(true)
            .withNoPrecisionValue(10L)
            .withScaleSupported(true)
            .withNoScaleValue(0)
            .withAliases(List.of("NUMERIC", "DEC", "FIXED"))
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription FLOAT = new DataTypeDescription("FLOAT", CanonicalColumnType.FLOAT32)
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);
    public static final DataTypeDescription DOUBLE = new DataTypeDescription("DOUBLE", CanonicalColumnType.FLOAT64)
            .withAliases(List.of("DOUBLE PRECISION", "REAL"))
            .withConvertibleTo(UNIVERSAL_TYPES, NUMERIC_TYPES);

    /**
     * Takes a precision with default 1, so BIT means BIT(1); no withConvertibleTo call is made, so
     * it lists no conversion targets.
     */
    public static final DataTypeDescription BIT = new DataTypeDescription("BIT", CanonicalColumnType.BINARY)
            .withPrecisionSupported(true)
            .withNoPrecisionValue(1L);

    /**
     * Besides the string types, a date may move only to the two date-time types, not to TIME or
     * any numeric type.
     */
    public static final DataTypeDescription DATE = new DataTypeDescription("DATE", CanonicalColumnType.DATE)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of("DATETIME", "TIMESTAMP"));
    /**
     * Scale here is fractional-second digits, defaulting to 0; TIME has no conversion targets at
     * all.
     */
    public static final DataTypeDescription TIME = new DataTypeDescription("TIME", CanonicalColumnType.TIME)
            .withScaleSupported(true)
            .withNoScaleValue(0);
    /**
     * DATETIME and TIMESTAMP share the TIMESTAMP canonical type and each lists the other and DATE
     * as targets, so columns can move between all three.
     */
    public static final DataTypeDescription DATETIME = new DataTypeDescription("DATETIME", CanonicalColumnType.TIMESTAMP)
            .withScaleSupported(true)
            .withNoScaleValue(0)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of("TIMESTAMP", "DATE"));
    public static final DataTypeDescription TIMESTAMP = new DataTypeDescription("TIMESTAMP", CanonicalColumnType.TIMESTAMP)
            .withScaleSupported(true)
            .withNoScaleValue(0)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of("DATETIME", "DATE"));
    /**
     * YEAR maps to INT16 and, of the numeric types, lists only SMALLINT and INT as targets rather
     * than the whole NUMERIC_TYPES list.
     */
    public static final DataTypeDescription YEAR = new DataTypeDescription("YEAR", CanonicalColumnType.INT16)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of("SMALLINT", "INT"));

    /**
     * An empty second list means the string types convert only to VARCHAR and TEXT; CHAR alone
     * among them defaults its length to 1.
     */
    public static final DataTypeDescription CHAR = new DataTypeDescription("CHAR", CanonicalColumnType.STRING)
            .withPrecisionSupported(true)
            .withNoPrecisionValue(1L)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    /**
     * Takes a length but, unlike CHAR, sets no no-precision value.
     */
    public static final DataTypeDescription VARCHAR = new DataTypeDescription("VARCHAR", CanonicalColumnType.STRING)
            .withPrecisionSupported(true)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    public static final DataTypeDescription TINYTEXT = new DataTypeDescription("TINYTEXT", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    public static final DataTypeDescription TEXT = new DataTypeDescription("TEXT", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    public static final DataTypeDescription MEDIUMTEXT = new DataTypeDescription("MEDIUMTEXT", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    public static final DataTypeDescription LONGTEXT = new DataTypeDescription("LONGTEXT", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    public static final DataTypeDescription ENUM = new DataTypeDescription("ENUM", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());
    public static final DataTypeDescription SET = new DataTypeDescription("SET", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of());

    /**
     * Like CHAR, BINARY defaults its length to 1, while VARBINARY below sets no default length.
     */
    public static final DataTypeDescription BINARY = new DataTypeDescription("BINARY", CanonicalColumnType.BINARY)
            .withPrecisionSupported(true)
            .withNoPrecisionValue(1L);
    public static final DataTypeDescription VARBINARY = new DataTypeDescription("VARBINARY", CanonicalColumnType.BINARY)
            .withPrecisionSupported(true);
    /**
     * The blob types take neither precision nor scale and list no conversion targets.
     */
    public static final DataTypeDescription TINYBLOB = new DataTypeDescription("TINYBLOB", CanonicalColumnType.BINARY);
    public static final DataTypeDescription BLOB = new DataTypeDescription("BLOB", CanonicalColumnType.BINARY);
    public static final DataTypeDescription MEDIUMBLOB = new DataTypeDescription("MEDIUMBLOB", CanonicalColumnType.BINARY);
    public static final DataTypeDescription LONGBLOB = new DataTypeDescription("LONGBLOB", CanonicalColumnType.BINARY);

    /**
     * JSON is carried as a string and, besides the universal types, may convert to LONGTEXT.
     */
    public static final DataTypeDescription JSON = new DataTypeDescription("JSON", CanonicalColumnType.STRING)
            .withConvertibleTo(UNIVERSAL_TYPES, List.of("LONGTEXT"));

    /**
     * Spatial types are carried as strings, list no conversion targets and are all named in
     * HIDE_FROM_UI_DATA_TYPES.
     */
    public static final DataTypeDescription GEOMETRY = new DataTypeDescription("GEOMETRY", CanonicalColumnType.STRING);
    public static final DataTypeDescription POINT = new DataTypeDescription("POINT", CanonicalColumnType.STRING);
    public static final DataTypeDescription LINESTRING = new DataTypeDescription("LINESTRING", CanonicalColumnType.STRING);
    public static final DataTypeDescription POLYGON = new DataTypeDescription("POLYGON", CanonicalColumnType.STRING);
    public static final DataTypeDescription MULTIPOINT = new DataTypeDescription("MULTIPOINT", CanonicalColumnType.STRING);
    public static final DataTypeDescription MULTILINESTRING = new DataTypeDescription("MULTILINESTRING", CanonicalColumnType.STRING);
    public static final DataTypeDescription MULTIPOLYGON = new DataTypeDescription("MULTIPOLYGON", CanonicalColumnType.STRING);
    public static final DataTypeDescription GEOMETRYCOLLECTION = new DataTypeDescription("GEOMETRYCOLLECTION", CanonicalColumnType.STRING);

    /**
     * The order here sets the order of PLATFORM_TYPE_REPRESENTATIONS, and a new constant appears
     * there only if added here. The list holds 42 descriptions; removing the 10 hidden names
     * leaves 32 representations.
     */
    public static final List<DataTypeDescription> PRIMITIVE_DATA_TYPES = List.of(TINYINT, TINYINT_UNSIGNED, SMALLINT, SMALLINT_UNSIGNED,
            MEDIUMINT, MEDIUMINT_UNSIGNED, INT, INT_UNSIGNED, BIGINT, BIGINT_UNSIGNED, DECIMAL, FLOAT, DOUBLE,
            BIT,
            DATE, TIME, DATETIME, TIMESTAMP, YEAR,
            CHAR, VARCHAR, TINYTEXT, TEXT, MEDIUMTEXT, LONGTEXT, ENUM, SET,
            BINARY, VARBINARY, TINYBLOB, BLOB, MEDIUMBLOB, LONGBLOB,
            JSON,
            GEOMETRY, POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON, GEOMETRYCOLLECTION);

    /**
     * Matched against getName only, so the hidden types are found by their main name; aliases are
     * not checked.
     */
    private static final Set<String> HIDE_FROM_UI_DATA_TYPES = Set.of("ENUM", "SET",
            "GEOMETRY", "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION");

    /**
     * Computed once during class loading from the two fields above, which are already set because
     * they are declared earlier.
     */
    public static final List<PlatformTypeRepresentation> PLATFORM_TYPE_REPRESENTATIONS = buildPlatformTypeRepresentations();


    private MySqlDataTypes() {
    }

    /**
     * Drops each description whose name is hidden, then copies its name, precision and scale
     * flags, conversion targets and aliases into a PlatformTypeRepresentation, keeping list order.
     * Stream.toList returns an unmodifiable list.
     */
    private static List<PlatformTypeRepresentation> buildPlatformTypeRepresentations() {
        return PRIMITIVE_DATA_TYPES.stream()
                .filter(dataType -> !HIDE_FROM_UI_DATA_TYPES.contains(dataType.getName()))
                .map(dataType -> new PlatformTypeRepresentation(
                        dataType.getName(),
                        dataType.isPrecisionSupported(),
                        dataType.isScaleSupported(),
                        dataType.getConvertibleTo(),
                        dataType.getAliases()
                ))
                .toList();
    }
}
