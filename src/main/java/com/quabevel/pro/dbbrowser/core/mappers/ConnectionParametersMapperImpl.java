/*
 * Builds BaseConnectionParameters field by field from the stored connection; a null connection
 * maps to null.
 */
package com.quabevel.pro.dbbrowser.core.mappers;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class ConnectionParametersMapperImpl implements ConnectionParametersMapper {

    @Override
    public ConnectionParameters map(final DatabaseConnectionInfoRepresentation connectionInfo) {
        if ( connectionInfo == null ) {
            return null;
        }

        // The platform id is not passed; callers choose the platform from the connection
        // themselves before creating the instance.
        return new BaseConnectionParameters( connectionInfo.getName(), connectionInfo.getDriverId(),
                connectionInfo.getConnectionProperties(), connectionInfo.getAdvancedConnectionProperties(),
                connectionInfo.getScript() );
    }
}
