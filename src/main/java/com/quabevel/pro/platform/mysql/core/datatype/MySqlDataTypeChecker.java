/*
 * Sorts MySQL data type names into families by exact membership in static sets. The sets are built
 * once, when the class loads, from alias-expanded name lists. One shared instance is exposed, and
 * the private constructor keeps the class free of per-instance state. The families overlap, so one
 * name can pass several predicates, and the broader predicates combine narrower sets. Callers
 * should therefore test the specific family they need rather than rely on the first predicate that
 * matches.
 */
package com.quabevel.pro.platform.mysql.core.datatype;

import static com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypes.*;

import com.quabevel.pro.platform.commonapi.datatype.DataTypeChecker;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeParser;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeUtils;

import java.util.Set;

import javax.annotation.Nonnull;

public final class MySqlDataTypeChecker implements DataTypeChecker {
    /**
     * Shared instance that MySqlDataTypeConverter uses to decide which names get
     * fractional-seconds handling; no other instance is created in this code.
     */
    public static final MySqlDataTypeChecker MYSQL_DATA_TYPE_CHECKER = new MySqlDataTypeChecker();

    /**
     * BIT is not in this list, so isNumericDataType is false for BIT even though
     * MySqlDataTypeNames groups it under numeric types.
     */
    private static final Set<String> TYPES_NUMERIC = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(TINYINT, TINYINT_UNSIGNED, SMALLINT, SMALLINT_UNSIGNED, MEDIUMINT,
                    MEDIUMINT_UNSIGNED, INT, INT_UNSIGNED, BIGINT, BIGINT_UNSIGNED, DECIMAL, FLOAT, DOUBLE));

    /**
     * ENUM and SET are counted as strings here and also have their own sets, so isStringDataType
     * and isEnumDataType can both be true for one name.
     */
    private static final Set<String> TYPES_STRINGS = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(CHAR, VARCHAR, TINYTEXT, TEXT, MEDIUMTEXT, LONGTEXT, ENUM, SET));
    private static final Set<String> TYPES_CHAR = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(CHAR));
    private static final Set<String> TYPES_TEXT = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(TINYTEXT, TEXT, MEDIUMTEXT, LONGTEXT));

    /**
     * VARBINARY and the BLOB kinds sit here alongside BINARY, while TYPES_FIXED_BINARY holds only
     * BINARY, so the narrow and the broad binary checks can disagree.
     */
    private static final Set<String> TYPES_BINARY = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(BINARY, VARBINARY, TINYBLOB, BLOB, MEDIUMBLOB, LONGBLOB));
    private static final Set<String> TYPES_FIXED_BINARY = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(BINARY));
    private static final Set<String> TYPES_BLOB = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(TINYBLOB, BLOB, MEDIUMBLOB, LONGBLOB));

    private static final Set<String> TYPES_DATE = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(DATE));
    private static final Set<String> TYPES_TIME = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(TIME));
    private static final Set<String> TYPES_DATETIME = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(DATETIME));
    private static final Set<String> TYPES_TIMESTAMP = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(TIMESTAMP));
    private static final Set<String> TYPES_YEAR = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(YEAR));

    private static final Set<String> TYPES_BIT = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(BIT));

    private static final Set<String> TYPES_JSON = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(JSON));

    private static final Set<String> TYPES_ENUM = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(ENUM));
    private static final Set<String> TYPES_SET = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(SET));

    private static final Set<String> TYPES_SPATIAL = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(GEOMETRY, POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON, GEOMETRYCOLLECTION));

    /**
     * Covers the string, binary, BIT, JSON and date/time types except YEAR; numeric and spatial
     * types are absent, so isEnclosingDataType is false for them.
     */
    private static final Set<String> TYPES_ENCLOSING = DataTypeParser.getUpAndLowCasesSet(
            DataTypeUtils.expandWithAliases(CHAR, VARCHAR, TINYTEXT, TEXT, MEDIUMTEXT, LONGTEXT, ENUM, SET, DATE,
                    TIME, DATETIME, TIMESTAMP, JSON, BINARY, VARBINARY, TINYBLOB, BLOB, MEDIUMBLOB, LONGBLOB, BIT));

    private MySqlDataTypeChecker() {
    }

    @Override
    public boolean isStringDataType(@Nonnull String dataTypeName) {
        // This is a plain Set.contains with no trimming or case folding, so accepted case variants
        // come only from how the set was built. A name with parameters attached, such as
        // VARCHAR(10), matches only if the set holds that exact string.
        return TYPES_STRINGS.contains(dataTypeName);
    }

    @Override
    public boolean isStringLikeDataType(@Nonnull String dataTypeName) {
        // Union of three sets. BLOB fails isStringDataType but passes here through the binary set,
        // and BIT passes through the bit set.
        return isStringDataType(dataTypeName) || isBinaryDataType(dataTypeName) || isBitDataType(dataTypeName);
    }

    /**
     * Not an override, so callers typed as DataTypeChecker cannot reach this or the predicates
     * below without the concrete class.
     */
    public boolean isEnclosingDataType(@Nonnull String dataTypeName) {
        return TYPES_ENCLOSING.contains(dataTypeName);
    }

    public boolean isNumericDataType(@Nonnull String dataTypeName) {
        return TYPES_NUMERIC.contains(dataTypeName);
    }

    public boolean isBooleanDataType(@Nonnull String dataTypeName) {
        // Returns false for every input, including BOOL or BOOLEAN strings.
        return false;
    }

    public boolean isBinaryDataType(@Nonnull String dataTypeName) {
        return TYPES_BINARY.contains(dataTypeName);
    }

    public boolean isFixedBinaryDataType(@Nonnull String dataTypeName) {
        return TYPES_FIXED_BINARY.contains(dataTypeName);
    }

    public boolean isCharDataType(@Nonnull String dataTypeName) {
        return TYPES_CHAR.contains(dataTypeName);
    }

    public boolean isTextDataType(@Nonnull String dataTypeName) {
        return TYPES_TEXT.contains(dataTypeName);
    }

    public boolean isBlobDataType(@Nonnull String dataTypeName) {
        return TYPES_BLOB.contains(dataTypeName);
    }

    public boolean isDateDataType(@Nonnull String dataTypeName) {
        return TYPES_DATE.contains(dataTypeName);
    }

    /**
     * MySqlDataTypeConverter calls this to apply the TIME base length when it derives
     * fractional-seconds precision.
     */
    public boolean isTimeDataType(@Nonnull String dataTypeName) {
        return TYPES_TIME.contains(dataTypeName);
    }

    /**
     * This check and isTimestampDataType share one base length in MySqlDataTypeConverter, so a
     * change to either set alters which names get that handling.
     */
    public boolean isDatetimeDataType(@Nonnull String dataTypeName) {
        return TYPES_DATETIME.contains(dataTypeName);
    }

    public boolean isTimestampDataType(@Nonnull String dataTypeName) {
        return TYPES_TIMESTAMP.contains(dataTypeName);
    }

    public boolean isYearDataType(@Nonnull String dataTypeName) {
        return TYPES_YEAR.contains(dataTypeName);
    }

    public boolean isBitDataType(@Nonnull String dataTypeName) {
        return TYPES_BIT.contains(dataTypeName);
    }

    public boolean isJsonDataType(@Nonnull String dataTypeName) {
        return TYPES_JSON.contains(dataTypeName);
    }

    public boolean isEnumDataType(@Nonnull String dataTypeName) {
        return TYPES_ENUM.contains(dataTypeName);
    }

    public boolean isSetDataType(@Nonnull String dataTypeName) {
        return TYPES_SET.contains(dataTypeName);
    }

    /**
     * The eight geometry kinds are in no other set, so every broader predicate returns false for
     * them.
     */
    public boolean isSpatialDataType(@Nonnull String dataTypeName) {
        return TYPES_SPATIAL.contains(dataTypeName);
    }
}
