/*
 * Declares the conversion of template consumers between the model and the API form in both
 * directions; TemplateConsumerMapperImpl implements it.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.template.api.model.TemplateConsumer;
import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;

import org.mapstruct.Mapper;

@Mapper
public interface TemplateConsumerMapper {

    TemplateConsumerRepresentation map(TemplateConsumer model);

    /** The template it belongs to is left unset. */
    TemplateConsumer map(TemplateConsumerRepresentation representation);
}
