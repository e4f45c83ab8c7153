/*
 * Builds FoundryServerProperties from the JDBC metadata reached through the context's provider;
 * only the database product name is copied into it.
 */
package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.foundry.core.model.property.FoundryServerProperties;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public final class FoundryServerReader {

    private FoundryServerReader() {
    }

    public static FoundryServerProperties readServerProperties(MetadataReaderContext context) {
        try {
            DatabaseMetaData databaseMetaData = context.getProvider().getMetadata();
            return FoundryServerProperties.builder()
                .withDatabaseProductName(databaseMetaData.getDatabaseProductName())
                .build();
        } catch (SQLException e) {
            // An SQLException from fetching the metadata or the product name is rethrown wrapped
            // in the unchecked QuabevelRuntimeException.
            throw new QuabevelRuntimeException(e);
        }
    }
}
