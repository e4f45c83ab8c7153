/*
 * MapStruct mapper for script parameters: one direction yields the values given by name for a run,
 * the other lists found parameters with defaults.
 */
package com.quabevel.pro.dbbrowser.core.mappers;

import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryParameterRepresentation;
import com.quabevel.pro.dbbrowser.core.service.Parameter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface QueryParameterMapper {

    /** Parameter name to the value given; a parameter without a value maps to null. */
    Map<String, Object> toValues(Collection<QueryParameterRepresentation> parameters);

    /**
     * Each parameter in the result starts without a value.
     */
    List<QueryParameterRepresentation> toDto(List<Parameter> parameters);
}
