/*
 * Declares the conversions between a template's API form and its DatabaseConnectionTemplateInfo
 * model, one of them with the template id given as a separate argument; TemplateInfoMapperImpl
 * implements them.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.connectioninfo.api.TemplateInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionTemplateInfo;

import org.mapstruct.Mapper;

@Mapper
public interface TemplateInfoMapper {

    /** A new template under the id given. */
    DatabaseConnectionTemplateInfo map(String id, TemplateInfoRepresentation representation);

    DatabaseConnectionTemplateInfo map(TemplateInfoRepresentation representation);

    TemplateInfoRepresentation map(DatabaseConnectionTemplateInfo model);
}
