/*
 * MapStruct mapping contract between the API connection representation and the stored model, in
 * both directions.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;

import org.mapstruct.Mapper;

@Mapper
public interface DatabaseConnectionInfoMapper {

    /** A new connection under the id given. */
    DatabaseConnectionInfo map(String id, DatabaseConnectionInfoRepresentation representation);

    DatabaseConnectionInfo map(DatabaseConnectionInfoRepresentation representation);

    /**
     * Maps the stored model back to the API representation.
     */
    DatabaseConnectionInfoRepresentation map(DatabaseConnectionInfo model);
}
