/*
 * Pairs a neutral column type with the numbers of the platform type it came from.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;

import javax.annotation.Nullable;

/**
 * A platform type mapped to the platform-neutral types, keeping its precision and scale.
 */
public record CanonicalDataType(CanonicalColumnType type, @Nullable Long precision, @Nullable Integer scale) {

    /**
     * The constant's name, such as "INT32", which is the form isNumeric and isBoolean compare
     * against.
     */
    public String getName() {
        return type.name();
    }
}
