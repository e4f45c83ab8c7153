/*
 * Implemented by schema-level connection infos to expose the current schema and an optional
 * default one.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import java.util.Optional;

/**
 * Connection info of platforms with a schema level below the database.
 */
public interface ProviderConnectionWithSchemaInfo {

    Optional<String> getDefaultSchema();

    String getSchema();
}
