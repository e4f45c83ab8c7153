/*
 * Holds a type name with optional precision and scale as an immutable value compared by all three
 * fields.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok's getters implement DataType's methods.
 */
@Getter
@ToString
@EqualsAndHashCode
public class BaseDataType implements DataType {
    private final String name;
    @Nullable
    private final Long precision;
    @Nullable
    private final Integer scale;

    /**
     * Without numbers, defaultFormatDataType renders just the name.
     */
    public BaseDataType(String name) {
        this(name, null, null);
    }

    public BaseDataType(String name, @Nullable Long precision, @Nullable Integer scale) {
        this.name = name;
        this.precision = precision;
        this.scale = scale;
    }
}
