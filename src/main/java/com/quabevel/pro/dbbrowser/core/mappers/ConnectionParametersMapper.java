/*
 * MapStruct mapper that turns a stored connection into the parameters a platform instance is
 * created with, injected as a jakarta component.
 */
package com.quabevel.pro.dbbrowser.core.mappers;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface ConnectionParametersMapper {

    /** The stored connection as the platform opens it: its form values, driver, advanced properties and script. */
    ConnectionParameters map(DatabaseConnectionInfoRepresentation connectionInfo);
}
