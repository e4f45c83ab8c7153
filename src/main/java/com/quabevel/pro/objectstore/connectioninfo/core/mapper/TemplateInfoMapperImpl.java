/*
 * Maps templates by delegating the common fields to ObjectStoreConnectionInfoMapperImpl: toward
 * the model through its map, which already copies consumers from a TemplateInfoRepresentation, and
 * back through its static fill plus a copy of the consumer list.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.mapper;

import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;

import java.util.ArrayList;

/**
 * Null sources map to null; consumer lists are copied.
 */
public class TemplateInfoMapperImpl implements TemplateInfoMapper {

    /**
     * Built directly rather than injected, so this mapper always uses that implementation.
     */
    private final ObjectStoreConnectionInfoMapper connectionMapper = new ObjectStoreConnectionInfoMapperImpl();

    @Override
    public ObjectStoreConnectionInfo map(TemplateInfoRepresentation representation) {
        return connectionMapper.map( representation );
    }

    @Override
    public TemplateInfoRepresentation map(ObjectStoreConnectionInfo model) {
        if ( model == null ) {
            return null;
        }
        TemplateInfoRepresentation representation = new TemplateInfoRepresentation();
        ObjectStoreConnectionInfoMapperImpl.fill( model, representation );
        representation.setConsumers( new ArrayList<>( model.getConsumers() ) );
        return representation;
    }
}
