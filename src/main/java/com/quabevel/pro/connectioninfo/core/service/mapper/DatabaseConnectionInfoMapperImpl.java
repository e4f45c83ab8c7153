/*
 * Hand-written implementation of the connection mapper. Both directions copy every field through
 * the two fill methods, and the property maps are copied so that the model and the representation
 * never share a map. The id-taking map builds the model from the representation first and sets the
 * id last, so the id argument wins over the representation's own id.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;

import java.util.LinkedHashMap;

/**
 * Null sources map to null. Property maps are copied.
 */
public class DatabaseConnectionInfoMapperImpl implements DatabaseConnectionInfoMapper {

    @Override
    public DatabaseConnectionInfo map(String id, DatabaseConnectionInfoRepresentation representation) {
        // Returns null only when both arguments are null.
        if ( id == null && representation == null ) {
            return null;
        }
        DatabaseConnectionInfo model = map( representation );
        // map(representation) returns null only for a null representation, so this branch gives a
        // model that holds just the id and the defaults.
        if ( model == null ) {
            model = new DatabaseConnectionInfo();
        }
        model.setId( id );
        return model;
    }

    @Override
    public DatabaseConnectionInfo map(DatabaseConnectionInfoRepresentation representation) {
        if ( representation == null ) {
            return null;
        }
        DatabaseConnectionInfo model = new DatabaseConnectionInfo();
        fill( representation, model );
        return model;
    }

    @Override
    public DatabaseConnectionInfoRepresentation map(DatabaseConnectionInfo model) {
        if ( model == null ) {
            return null;
        }
        DatabaseConnectionInfoRepresentation representation = new DatabaseConnectionInfoRepresentation();
        fill( model, representation );
        return representation;
    }

    static void fill(DatabaseConnectionInfoRepresentation representation, DatabaseConnectionInfo model) {
        model.setId( representation.getId() );
        model.setName( representation.getName() );
        model.setPlatform( representation.getPlatform() );
        // A null type leaves the new model's CONNECTION default in place rather than setting it to
        // null.
        if ( representation.getType() != null ) {
            model.setType( representation.getType() );
        }
        model.setDriverId( representation.getDriverId() );
        // copy turns a null map into an empty one, so the model's maps are never null after
        // mapping.
        model.setConnectionProperties( copy( representation.getConnectionProperties() ) );
        model.setAdvancedConnectionProperties( copy( representation.getAdvancedConnectionProperties() ) );
        model.setScript( representation.getScript() );
        model.setConnectionColor( representation.getConnectionColor() );
        // The audit fields and the version are copied as they are, so whatever the representation
        // holds reaches the model unchanged.
        model.setCreatedBy( representation.getCreatedBy() );
        model.setCreatedAt( representation.getCreatedAt() );
        model.setUpdatedBy( representation.getUpdatedBy() );
        model.setUpdatedAt( representation.getUpdatedAt() );
        model.setVersion( representation.getVersion() );
    }

    static void fill(DatabaseConnectionInfo model, DatabaseConnectionInfoRepresentation representation) {
        representation.setId( model.getId() );
        representation.setName( model.getName() );
        representation.setPlatform( model.getPlatform() );
        // The type is copied without a null check, so a model with a null type gives a
        // representation with a null type.
        representation.setType( model.getType() );
        representation.setDriverId( model.getDriverId() );
        representation.setConnectionProperties( copy( model.getConnectionProperties() ) );
        representation.setAdvancedConnectionProperties( copy( model.getAdvancedConnectionProperties() ) );
        representation.setScript( model.getScript() );
        representation.setConnectionColor( model.getConnectionColor() );
        representation.setCreatedBy( model.getCreatedBy() );
        representation.setCreatedAt( model.getCreatedAt() );
        representation.setUpdatedBy( model.getUpdatedBy() );
        representation.setUpdatedAt( model.getUpdatedAt() );
        representation.setVersion( model.getVersion() );
    }

    static LinkedHashMap<String, Object> copy(LinkedHashMap<String, Object> properties) {
        // A fresh LinkedHashMap keeps the insertion order but is a shallow copy; for example,
        // {host=a, port=1} becomes a new map whose two values are the same objects.
        return properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>( properties );
    }
}
