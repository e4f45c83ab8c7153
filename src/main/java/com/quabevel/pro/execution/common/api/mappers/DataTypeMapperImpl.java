/*
 * Implements DataTypeMapper by copying fields; @Singleton and @Named let a jakarta.inject
 * container hand out one shared instance.
 */
package com.quabevel.pro.execution.common.api.mappers;

import com.quabevel.pro.execution.common.api.representations.DataTypeRepresentation;
import com.quabevel.pro.platform.commonapi.datatype.DataType;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class DataTypeMapperImpl implements DataTypeMapper {

    @Override
    public DataTypeRepresentation toRepresentation(DataType dataType) {
        if ( dataType == null ) {
            // A null input yields null instead of throwing.
            return null;
        }

        // Arguments follow the record's component order: name, precision, scale.
        return new DataTypeRepresentation( dataType.getName(), dataType.getPrecision(), dataType.getScale() );
    }
}
