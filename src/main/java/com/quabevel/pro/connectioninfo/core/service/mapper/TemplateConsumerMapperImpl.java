/*
 * Copies a consumer's id and type between TemplateConsumer and TemplateConsumerRepresentation, and
 * returns null for a null source.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.template.api.model.TemplateConsumer;
import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;

/**
 * Null sources map to null.
 */
public class TemplateConsumerMapperImpl implements TemplateConsumerMapper {

    @Override
    public TemplateConsumerRepresentation map(TemplateConsumer model) {
        if ( model == null ) {
            return null;
        }
        // Only id and type go out; the template the consumer belongs to is not part of the API
        // form.
        return new TemplateConsumerRepresentation( model.getId(), model.getType() );
    }

    @Override
    public TemplateConsumer map(TemplateConsumerRepresentation representation) {
        if ( representation == null ) {
            return null;
        }
        // The template's id is added later, when the repository's saveConsumers rebuilds each
        // consumer with it.
        TemplateConsumer model = new TemplateConsumer();
        model.setId( representation.getId() );
        model.setType( representation.getType() );
        return model;
    }
}
