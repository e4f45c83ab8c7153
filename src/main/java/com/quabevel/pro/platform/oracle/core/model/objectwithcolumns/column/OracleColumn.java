/*
 * Immutable column value holding the column's FQN, position, type, nullability and optional
 * default. Lombok @Value makes the fields private and final and generates getters, equals and
 * hashCode.
 */
package com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.column;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A column of a table or view; statements on it run in its schema.
 */
@Value
public class OracleColumn implements Column {
    DbObjectFqn fqn;
    int position;
    BaseDataType dataType;
    boolean nullable;
    @Nullable
    String defaultValue;

    /**
     * Takes the name of the SCHEMAS component of the column's FQN and returns it in a one-entry
     * immutable map under the key "schema".
     */
    @Override
    public Map<String, Object> getOverrides(MetadataReader metadataReader) {
        return Map.of("schema", fqn.getObjectNameOrThrow(EntityCategory.SCHEMAS).getName());
    }
}
