/*
 * Produces a DbObjectFilter builder preset with a document's connection id and with the database
 * and schema names from the platform's index path for that connection. Each call returns a fresh
 * builder that the caller can extend or build.
 */
package com.quabevel.pro.lsp.core.textservice.completions.dbobjects;

import com.quabevel.pro.lsp.core.DbObjectFilter;
import com.quabevel.pro.lsp.core.SqlToolsProvider;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.util.CategoryAndName;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Starts a filter for the objects of a document's connection, in the database and schema that connection works
 * in; empty when the document has no connection.
 */
public class DbObjectFilterFactory {
    private final SqlToolsProvider sqlToolsProvider;

    @Inject
    public DbObjectFilterFactory(final SqlToolsProvider sqlToolsProvider) {
        this.sqlToolsProvider = sqlToolsProvider;
    }

    public Optional<DbObjectFilter.DbObjectFilterBuilder> filterBuilder(final Document doc) {
        // Empty when SqlToolsProvider has no platform instance for the document.
        return sqlToolsProvider.getPlatformInstance(doc).map(DbObjectFilterFactory::filterBuilder);
    }

    private static DbObjectFilter.DbObjectFilterBuilder filterBuilder(final CommonPlatformInstance instance) {
        final DbObjectFilter.DbObjectFilterBuilder builder = DbObjectFilter.builder()
                .connectionId(instance.getConnectionId());
        // The path is asked for with the connection's id and parameters and an empty map.
        final List<CategoryAndName> path = instance.getPlatformInfo()
                .getPathToIndex(instance.getConnectionId(), instance.getConnectionParameters(), Map.of());
        // Levels other than databases and schemas are skipped, a later level of the same category
        // overwrites an earlier name, and a path with neither category leaves both names unset.
        for (CategoryAndName level : path) {
            if (EntityCategory.DATABASES.equals(level.getCategory())) {
                builder.dbName(level.getName());
            } else if (EntityCategory.SCHEMAS.equals(level.getCategory())) {
                builder.schemaName(level.getName());
            }
        }
        return builder;
    }
}
