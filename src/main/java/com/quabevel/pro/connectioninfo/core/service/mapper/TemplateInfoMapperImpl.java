/*
 * Converts templates between API form and model. DatabaseConnectionInfoMapperImpl.fill sets the
 * connection fields it covers, and this class adds the share-sensitive-data flag and the
 * consumers. Each consumer is mapped one by one through a TemplateConsumerMapperImpl.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.connectioninfo.api.TemplateInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionTemplateInfo;

/**
 * Null sources map to null. Property maps and consumer lists are copied.
 */
public class TemplateInfoMapperImpl implements TemplateInfoMapper {

    private final TemplateConsumerMapper consumerMapper = new TemplateConsumerMapperImpl();

    @Override
    public DatabaseConnectionTemplateInfo map(String id, TemplateInfoRepresentation representation) {
        // Null comes back only when both arguments are null; a null representation with an id
        // gives an empty template that carries just that id.
        if ( id == null && representation == null ) {
            return null;
        }
        DatabaseConnectionTemplateInfo model = map( representation );
        if ( model == null ) {
            model = new DatabaseConnectionTemplateInfo();
        }
        // The id is set after the mapping, so the argument wins over whatever fill set, even when
        // the argument is null.
        model.setId( id );
        return model;
    }

    @Override
    public DatabaseConnectionTemplateInfo map(TemplateInfoRepresentation representation) {
        if ( representation == null ) {
            return null;
        }
        DatabaseConnectionTemplateInfo model = new DatabaseConnectionTemplateInfo();
        DatabaseConnectionInfoMapperImpl.fill( representation, model );
        model.setShareSensitiveData( representation.isShareSensitiveData() );
        // A null consumer list leaves the consumers as the new model holds them; a non-null one is
        // replaced by an unmodifiable list from toList.
        if ( representation.getConsumers() != null ) {
            model.setConsumers( representation.getConsumers().stream().map( consumerMapper::map ).toList() );
        }
        return model;
    }

    @Override
    public TemplateInfoRepresentation map(DatabaseConnectionTemplateInfo model) {
        if ( model == null ) {
            return null;
        }
        TemplateInfoRepresentation representation = new TemplateInfoRepresentation();
        DatabaseConnectionInfoMapperImpl.fill( model, representation );
        representation.setShareSensitiveData( model.isShareSensitiveData() );
        // toList makes the representation's consumer list unmodifiable.
        representation.setConsumers( model.getConsumers().stream().map( consumerMapper::map ).toList() );
        return representation;
    }
}
