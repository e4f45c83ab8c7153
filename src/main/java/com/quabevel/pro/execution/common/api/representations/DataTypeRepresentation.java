package com.quabevel.pro.execution.common.api.representations;

import javax.annotation.Nullable;

/** A column data type as clients see it: its name with the length or precision and the scale, where given. */
public record DataTypeRepresentation(String name, @Nullable Long precision, @Nullable Integer scale) {
}
