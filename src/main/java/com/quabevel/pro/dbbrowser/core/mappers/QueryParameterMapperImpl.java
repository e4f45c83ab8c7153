/*
 * Converts script parameters both ways with plain loops; a null input maps to null.
 */
package com.quabevel.pro.dbbrowser.core.mappers;

import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryParameterRepresentation;
import com.quabevel.pro.dbbrowser.core.service.Parameter;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Singleton
@Named
public class QueryParameterMapperImpl implements QueryParameterMapper {

    @Override
    public Map<String, Object> toValues(final Collection<QueryParameterRepresentation> parameters) {
        if ( parameters == null ) {
            return null;
        }

        // A plain map, so that parameters without a value keep their key with null.
        final Map<String, Object> values = new LinkedHashMap<>();
        // The order follows the collection; with duplicate names the last value wins but the key
        // keeps its first position. Example: [a=1, b=null, a=2] gives {a=2, b=null}.
        for ( final QueryParameterRepresentation parameter : parameters ) {
            values.put( parameter.name(), parameter.value() );
        }

        return values;
    }

    @Override
    public List<QueryParameterRepresentation> toDto(final List<Parameter> parameters) {
        if ( parameters == null ) {
            return null;
        }

        final List<QueryParameterRepresentation> list = new ArrayList<>( parameters.size() );
        for ( final Parameter parameter : parameters ) {
            // The value is always null here; the defaults go into an unmodifiable list, and
            // List.copyOf requires the list to be non-null with no null elements.
            list.add( new QueryParameterRepresentation( parameter.name(), null, List.copyOf( parameter.defaultValues() ) ) );
        }

        return list;
    }
}
