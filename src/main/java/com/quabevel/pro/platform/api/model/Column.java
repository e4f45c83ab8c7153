/*
 * A table column read as a component of its table, with position, type, nullability and default
 * value, plus connection overrides for its scripts.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;

public interface Column extends ComponentDbObject, HasOverrides {
    int getPosition();

    BaseDataType getDataType();

    boolean isNullable();

    String getDefaultValue();

    /**
     * Whether the column may be listed in a generated INSERT.
     */
    default boolean canInsert(MetadataReader metadataReader) {
        // By default every column qualifies; implementations can consult the reader to leave some
        // out.
        return true;
    }

    /**
     * Whether the column may be listed in a generated UPDATE.
     */
    default boolean canUpdate(MetadataReader metadataReader) {
        return true;
    }
}
