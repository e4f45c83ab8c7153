/*
 * Builds one consumer's view of a template connection. The template is turned into its API form
 * and back into a plain DatabaseConnectionInfo, and then the user's stored properties are laid
 * over it. The representation method reuses the model method, so both outputs always hold the same
 * merged values.
 */
package com.quabevel.pro.connectioninfo.core.service.mapper;

import static com.quabevel.pro.connectioninfo.core.service.DatabaseConnectionInfoApplicationServiceImpl.TEMPLATE_USER_CONNECTION_COLOR_PROPERTY;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;

import java.util.LinkedHashMap;

/**
 * Null sources map to null. The consumer's stored values replace the template's, and their colour,
 * once set, replaces the template's colour.
 */
public class TemplateConnectionMapperImpl implements TemplateConnectionMapper {

    private final DatabaseConnectionInfoMapper connectionMapper = new DatabaseConnectionInfoMapperImpl();

    @Override
    public DatabaseConnectionInfo mapTemplateConnectionToInfo(TemplateDatabaseConnectionInfo templateConnection) {
        if ( templateConnection == null ) {
            return null;
        }
        // The inner map gives the template's API form, and the outer map turns that back into a
        // DatabaseConnectionInfo, the type the caller expects.
        DatabaseConnectionInfo model = connectionMapper.map( connectionMapper.map( templateConnection ) );
        applyUserData( templateConnection, model );
        return model;
    }

    @Override
    public DatabaseConnectionInfoRepresentation mapTemplateConnectionToRepresentation(
            TemplateDatabaseConnectionInfo templateConnection) {
        // Reuses the merged model, so the user's values and colour appear in the API form too.
        return connectionMapper.map( mapTemplateConnectionToInfo( templateConnection ) );
    }

    private static void applyUserData(TemplateDatabaseConnectionInfo templateConnection, DatabaseConnectionInfo model) {
        LinkedHashMap<String, Object> userProperties = templateConnection.getUserConnectionProperties();
        // This is null when the user has saved nothing, because the repository's LEFT JOIN finds
        // no row; the template's values and colour then stand.
        if ( userProperties == null ) {
            return;
        }
        // Starts from a new map that holds the template's entries in their order, so a matching
        // user key overwrites in place and a new key goes to the end. For example, template {host:
        // h, user: a} with user {user: b, timeout: 5} gives {host: h, user: b, timeout: 5}.
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>( model.getConnectionProperties() );
        userProperties.forEach( (key, value) -> {
            // The colour is kept among the user's properties, but it belongs in connectionColor
            // rather than among the connection values.
            if ( !TEMPLATE_USER_CONNECTION_COLOR_PROPERTY.equals( key ) ) {
                properties.put( key, value );
            }
        } );
        model.setConnectionProperties( properties );
        // This uses containsKey rather than a null check, so a colour key stored with a null value
        // clears the template's colour.
        if ( userProperties.containsKey( TEMPLATE_USER_CONNECTION_COLOR_PROPERTY ) ) {
            model.setConnectionColor( (String) userProperties.get( TEMPLATE_USER_CONNECTION_COLOR_PROPERTY ) );
        }
    }
}
