/*
 * Value type that wraps a raw index type string and presents it as an IndexType whose display name
 * appends INDEX.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property;

import com.quabevel.pro.platform.api.model.index.IndexType;

import lombok.AccessLevel;
import lombok.Value;
import lombok.experimental.FieldDefaults;

@Value
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MySqlIndexType implements IndexType {
    String indexType;

    @Override
    public String getName() {
        // A type of BTREE yields BTREE INDEX, and toString returns the same text.
        return indexType + " INDEX";
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
