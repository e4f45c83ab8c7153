/*
 * Declares the mapping from the platform DataType to DataTypeRepresentation; componentModel
 * "jakarta" makes MapStruct's implementation injectable through jakarta.inject.
 */
package com.quabevel.pro.execution.common.api.mappers;

import com.quabevel.pro.execution.common.api.representations.DataTypeRepresentation;
import com.quabevel.pro.platform.commonapi.datatype.DataType;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface DataTypeMapper {

    DataTypeRepresentation toRepresentation(DataType dataType);
}
