/*
 * Resolves type names against a fixed list of descriptions, matching names and aliases regardless
 * of case and taking the first match in list order. getDataType first asks the getCustomInfo hook
 * and falls back to the descriptions only when it returns null; the matching description then
 * decides which numbers survive. getCanonicalDataType maps to the neutral type but keeps both
 * numbers untouched.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Maps the type names a platform reports to its data type descriptions.
 */
public abstract class AbstractDataTypeConverter {
    private final List<DataTypeDescription> primitiveDataTypes;

    protected AbstractDataTypeConverter(Collection<DataTypeDescription> primitiveDataTypes) {
        // Copied into an unmodifiable list, so later changes to the passed collection are not seen
        // and null elements are rejected.
        this.primitiveDataTypes = List.copyOf(primitiveDataTypes);
    }

    /**
     * The type as the platform reports it; length or precision and scale are kept only where the type takes them.
     * An unknown type keeps its name and both numbers.
     */
    public BaseDataType getDataType(String name, @Nullable Long precision, @Nullable Integer scale) {
        BaseDataType custom = getCustomInfo(name, precision, scale);
        if (custom != null) {
            return custom;
        }
        // The caller's spelling of the name is kept; for example, a description of INT without
        // precision turns ("int", 10, 0) into int with neither number.
        return findDescription(name)
                .map(description -> new BaseDataType(name,
                        description.isPrecisionSupported() ? precision : null,
                        description.isScaleSupported() ? scale : null))
                .orElseGet(() -> new BaseDataType(name, precision, scale));
    }

    /**
     * A result set column's type; the JDBC type code is not needed where the platform's type name is known.
     */
    public BaseDataType getDataType(String name, int sqlType, @Nullable Long precision, @Nullable Integer scale) {
        // The sqlType is ignored here; subclasses may override this to use it.
        return getDataType(name, precision, scale);
    }

    /**
     * Unknown types are carried as text.
     */
    public CanonicalDataType getCanonicalDataType(String originalTypeName, @Nullable Long precision,
                                                  @Nullable Integer scale) {
        // Unlike getDataType, this neither consults getCustomInfo nor drops unsupported numbers.
        CanonicalColumnType type = findDescription(originalTypeName).map(DataTypeDescription::getCanonicalType)
                .orElse(CanonicalColumnType.STRING);
        return new CanonicalDataType(type, precision, scale);
    }

    /**
     * A platform's own reading of the numbers for some types, or null to use the descriptions.
     */
    @Nullable
    protected BaseDataType getCustomInfo(String name, @Nullable Long precision, @Nullable Integer scale) {
        return null;
    }

    private Optional<DataTypeDescription> findDescription(String name) {
        return primitiveDataTypes.stream().filter(description -> description.isNamed(name)).findFirst();
    }
}
