/*
 * Declares the two ways a template connection is turned into one user's view of it: as the
 * stored-connection model or as its API form. MapStruct's Mappers.getMapper resolves this
 * interface to TemplateConnectionMapperImpl.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;

import org.mapstruct.Mapper;

/**
 * A template connection as the consumer uses it: the template's values with the consumer's own.
 */
@Mapper
public interface TemplateConnectionMapper {

    DatabaseConnectionInfo mapTemplateConnectionToInfo(TemplateDatabaseConnectionInfo templateConnection);

    DatabaseConnectionInfoRepresentation mapTemplateConnectionToRepresentation(
            TemplateDatabaseConnectionInfo templateConnection);
}
