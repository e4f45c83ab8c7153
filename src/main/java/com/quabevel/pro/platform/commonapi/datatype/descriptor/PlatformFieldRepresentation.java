/*
 * Holds a field's name, nullability and chosen type in public mutable fields, with getters that
 * read the type's numbers.
 */
package com.quabevel.pro.platform.commonapi.datatype.descriptor;

import javax.annotation.Nullable;

/**
 * A column of data to import, as the import form sends it.
 */
public class PlatformFieldRepresentation {
    public String name;
    @Nullable
    public FieldType type;
    public boolean nullable;

    /**
     * Null-safe: with no chosen type there is no precision, and getScale behaves the same way.
     */
    @Nullable
    public Long getPrecision() {
        return type == null ? null : type.precision;
    }

    @Nullable
    public Integer getScale() {
        return type == null ? null : type.scale;
    }

    /**
     * The chosen data type with its length or precision and scale.
     */
    public static class FieldType {
        public String name;
        @Nullable
        public Long precision;
        @Nullable
        public Integer scale;
    }
}
