/*
 * Copies a type and a raw property map into options whose properties are all strings, keeping the
 * source's key order through a LinkedHashMap.
 */
package com.quabevel.pro.externalfs.core.mappers;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.FileSystemType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values become their text; null values and a null map stay null.
 */
public class ExternalFsOptionsRepresentationMapperImpl implements ExternalFsOptionsRepresentationMapper {

    @Override
    public ExternalFSOptionsRepresentation map(FileSystemType type, Map<String, Object> properties) {
        // Only both null gives null; a type with a null map still yields options, holding a null
        // map.
        if ( type == null && properties == null ) {
            return null;
        }
        Map<String, String> map = null;
        if ( properties != null ) {
            map = new LinkedHashMap<>();
            for ( Map.Entry<String, Object> entry : properties.entrySet() ) {
                // For example, 100 becomes "100" and true becomes "true".
                map.put( entry.getKey(), entry.getValue() == null ? null : String.valueOf( entry.getValue() ) );
            }
        }
        return new ExternalFSOptionsRepresentation( type, map );
    }
}
