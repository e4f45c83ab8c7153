/*
 * Converts between ObjectStoreConnectionInfo and its representation by hand, field by field. The
 * representation-to-model direction also carries updatedProperties and, for a
 * TemplateInfoRepresentation, its consumers; the model-to-representation direction goes through
 * fill, which TemplateInfoMapperImpl reuses before adding consumers itself.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.mapper;

import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Null sources map to null. Property maps and consumer lists are copied.
 */
public class ObjectStoreConnectionInfoMapperImpl implements ObjectStoreConnectionInfoMapper {

    @Override
    public ObjectStoreConnectionInfo map(String id, ObjectStoreConnectionInfoRepresentation representation) {
        // Only both arguments null give null; an id alone yields an otherwise empty model carrying
        // that id.
        if ( id == null && representation == null ) {
            return null;
        }
        ObjectStoreConnectionInfo model = map( representation );
        if ( model == null ) {
            model = new ObjectStoreConnectionInfo();
        }
        // The given id replaces the representation's, so a record can be saved under a fresh id; a
        // null id clears it.
        model.setId( id );
        return model;
    }

    @Override
    public ObjectStoreConnectionInfo map(ObjectStoreConnectionInfoRepresentation representation) {
        if ( representation == null ) {
            return null;
        }
        ObjectStoreConnectionInfo model = new ObjectStoreConnectionInfo();
        model.setId( representation.getId() );
        model.setName( representation.getName() );
        model.setPlatform( representation.getPlatform() );
        model.setType( representation.getType() );
        // Without properties the model keeps its own empty map instead of taking null.
        if ( representation.getConnectionProperties() != null ) {
            model.setConnectionProperties( new LinkedHashMap<>( representation.getConnectionProperties() ) );
        }
        model.setConnectionValid( representation.isConnectionValid() );
        model.setCreatedBy( representation.getCreatedBy() );
        model.setCreatedAt( representation.getCreatedAt() );
        model.setUpdatedBy( representation.getUpdatedBy() );
        model.setUpdatedAt( representation.getUpdatedAt() );
        model.setVersion( representation.getVersion() );
        // Carried over so the model can tell, through shouldResetConnectionValid, whether the
        // request changed any setting.
        model.setUpdatedProperties( representation.getUpdatedProperties() );
        // Consumers are copied only for a template representation that has a list; otherwise the
        // model keeps its empty list.
        if ( representation instanceof TemplateInfoRepresentation template && template.getConsumers() != null ) {
            model.setConsumers( new ArrayList<>( template.getConsumers() ) );
        }
        return model;
    }

    @Override
    public ObjectStoreConnectionInfoRepresentation map(ObjectStoreConnectionInfo model) {
        if ( model == null ) {
            return null;
        }
        ObjectStoreConnectionInfoRepresentation representation = new ObjectStoreConnectionInfoRepresentation();
        fill( model, representation );
        return representation;
    }

    /**
     * Shared with TemplateInfoMapperImpl; it sets every field the two representation types have in
     * common, copying the property map, and sets neither consumers nor updatedProperties.
     */
    static void fill(ObjectStoreConnectionInfo model, ObjectStoreConnectionInfoRepresentation representation) {
        representation.setId( model.getId() );
        representation.setName( model.getName() );
        representation.setPlatform( model.getPlatform() );
        representation.setType( model.getType() );
        representation.setConnectionProperties( new LinkedHashMap<>( model.getConnectionProperties() ) );
        representation.setConnectionValid( model.isConnectionValid() );
        representation.setCreatedBy( model.getCreatedBy() );
        representation.setCreatedAt( model.getCreatedAt() );
        representation.setUpdatedBy( model.getUpdatedBy() );
        representation.setUpdatedAt( model.getUpdatedAt() );
        representation.setVersion( model.getVersion() );
    }
}
