/*
 * Adapts DbObjectsService lookups for a document into the PlatformDbObjectProvider interface that
 * parser-side code uses to list tables and the columns of a table. A factory method derives a
 * table filter and a column filter from the document's filter builder, and the anonymous provider
 * converts table, schema and database names between the form written in SQL source and the stored
 * catalog form using the platform's SqlIdentifierSemantics. Each DbObject found is mapped to a
 * PlatformDbObject whose schema and database come from its parent FQN when that has enough parts,
 * and from the object's own fields otherwise.
 */
package com.quabevel.pro.lsp.core.utils;

import com.quabevel.pro.lsp.core.DbObject;
import com.quabevel.pro.lsp.core.DbObjectFilter;
import com.quabevel.pro.lsp.core.DbObjectsService;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.textservice.completions.dbobjects.DbObjectFilterFactory;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObject;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;
import com.cynerix.treesitter.lab.autocomplete.TsFqn;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;
import com.cynerix.treesitter.lab.sql.SqlIdentifierPart;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class DbProviderUtils {

    /**
     * Returned when no filter builder exists for a document, so callers always get a provider and
     * simply see no tables and no columns.
     */
    public static final PlatformDbObjectProvider EMPTY_PROVIDER = new PlatformDbObjectProvider() {
        @Override public List<PlatformDbObject> getTables() { return List.of(); }
        @Override public List<PlatformDbObject> getColumns(String tableName) { return List.of(); }
    };

    private DbProviderUtils() {
    }

    /**
     * Builds the provider from the filters the document yields; without a filter builder there is
     * no connection scope to search, so the empty provider is used.
     */
    public static PlatformDbObjectProvider getDbObjectProvider(
            Document doc, DbObjectFilterFactory dbObjectFilters, DbObjectsService dbObjectsService,
            SqlIdentifierSemantics platformSemantics) {
        final Optional<DbObjectFilter.DbObjectFilterBuilder> builderOpt = dbObjectFilters.filterBuilder(doc);
        if (builderOpt.isEmpty()) {
            return EMPTY_PROVIDER;
        }
        // The same builder is used twice: the table filter is built first, then the object type is
        // switched to columns for the second build, so the order of these two arguments matters.
        return getDbObjectProvider(doc, dbObjectsService,
                builderOpt.get().objectType(EntityCategory.TABLES).build(),
                builderOpt.get().objectType(EntityCategory.TABLE_COLUMNS).build(),
                platformSemantics);
    }

    public static PlatformDbObjectProvider getDbObjectProvider(
            Document doc, DbObjectsService dbObjectsService,
            DbObjectFilter tableFilter, DbObjectFilter columnFilter, SqlIdentifierSemantics platformSemantics) {
        // Every lookup runs lazily on each call, so results reflect the service's current objects
        // rather than a snapshot taken when the provider was created.
        return new PlatformDbObjectProvider() {
            @Override public List<PlatformDbObject> getTables() {
                // The search keeps only connection and object type, so tables from every database
                // and schema of the connection are returned, not just the connection's default
                // ones.
                return dbObjectsService.getDbObjects(doc, searchScopeFilter(tableFilter))
                        .map(DbProviderUtils::toPlatformDbObject)
                        .toList();
            }

            @Override public List<PlatformDbObject> getColumns(String tableName) {
                // Bare table name as written in SQL source: it is converted to catalog form for
                // the search, and the parent table is matched with the platform's identifier rules
                // rather than by exact equality.
                return getColumns(null, null, tableName, false);
            }

            @Override public List<PlatformDbObject> getColumns(String databaseName, String schemaName,
                                                               String tableName) {
                // Names here are already in catalog form, so they are only quoted where needed for
                // the search, and parents must equal them exactly.
                return getColumns(databaseName, schemaName, tableName, true);
            }

            private List<PlatformDbObject> getColumns(String databaseName, String schemaName, String tableName,
                                                      boolean resolvedTableIdentity) {
                // In the unresolved case the database and schema stay null, so the column scope
                // falls back to the connection's default database and schema from the filter, and
                // parentMatches checks only the table name.
                final String searchDatabaseName = resolvedTableIdentity
                        ? catalogIdentifierForSearch(databaseName, SqlIdentifierKind.DATABASE, platformSemantics)
                        : null;
                final String searchSchemaName = resolvedTableIdentity
                        ? catalogIdentifierForSearch(schemaName, SqlIdentifierKind.SCHEMA, platformSemantics)
                        : null;
                final String searchTableName = resolvedTableIdentity
                        ? catalogIdentifierForSearch(tableName, SqlIdentifierKind.TABLE, platformSemantics)
                        : sourceIdentifierForSearch(tableName, SqlIdentifierKind.TABLE, platformSemantics);
                // The service narrows by parent name, and the stream filter then rechecks table,
                // database and schema against each object's parsed catalog identity, discarding
                // near matches.
                return dbObjectsService.getDbObjectsByParentName(doc,
                                columnSearchScopeFilter(columnFilter, searchDatabaseName, searchSchemaName, platformSemantics),
                                searchTableName)
                        .filter(dbo -> parentMatches(dbo, databaseName, schemaName, tableName,
                                platformSemantics, resolvedTableIdentity))
                        .map(DbProviderUtils::toPlatformDbObject)
                        .toList();
            }

            // The connection defaults come from the table filter, which carries the document's
            // database and schema scope.
            @Override public String getConnectionDatabase() {
                return tableFilter.getDbName();
            }

            @Override public String getConnectionSchema() {
                return tableFilter.getSchemaName();
            }
        };
    }

    /**
     * Drops any database or schema restriction from the given filter while keeping the connection
     * and object type.
     */
    private static DbObjectFilter searchScopeFilter(DbObjectFilter filter) {
        return DbObjectFilter.builder()
                .connectionId(filter.getConnectionId())
                .objectType(filter.getObjectType())
                .build();
    }

    private static DbObjectFilter columnSearchScopeFilter(
            DbObjectFilter filter, String databaseName, String schemaName, SqlIdentifierSemantics platformSemantics) {
        // An explicit database or schema name wins; a null one falls back to the filter's own
        // name, converted from source form to the searchable catalog form.
        return DbObjectFilter.builder()
                .connectionId(filter.getConnectionId())
                .dbName(databaseName != null
                        ? databaseName
                        : sourceIdentifierForSearch(filter.getDbName(), SqlIdentifierKind.DATABASE, platformSemantics))
                .schemaName(schemaName != null
                        ? schemaName
                        : sourceIdentifierForSearch(filter.getSchemaName(), SqlIdentifierKind.SCHEMA, platformSemantics))
                .objectType(filter.getObjectType())
                .build();
    }

    private static PlatformDbObject toPlatformDbObject(DbObject dbObject) {
        final CatalogIdentity identity = catalogIdentity(dbObject);
        return new PlatformDbObject(
                dbObject.getUnquotedName(),
                identity.schema(),
                identity.database(),
                dbObject.getExtraText(),
                dbObject.getPosition() != null
                        ? dbObject.getPosition().intValue()
                        : 0
        );
    }

    private static boolean parentMatches(DbObject dbObject, String databaseName, String schemaName, String tableName,
                                         SqlIdentifierSemantics platformSemantics, boolean resolvedTableIdentity) {
        final CatalogIdentity identity = catalogIdentity(dbObject);
        // For a column, identity.name() is its parent table, so this compares the owning table,
        // not the column itself.
        if (!identifierMatches(identity.name(), tableName, SqlIdentifierKind.TABLE, platformSemantics, resolvedTableIdentity)) {
            return false;
        }
        if (databaseName != null
                && !identifierMatches(identity.database(), databaseName, SqlIdentifierKind.DATABASE, platformSemantics,
                resolvedTableIdentity)) {
            return false;
        }
        return schemaName == null
                || identifierMatches(identity.schema(), schemaName, SqlIdentifierKind.SCHEMA, platformSemantics,
                resolvedTableIdentity);
    }

    private static boolean identifierMatches(String stored, String query, SqlIdentifierKind kind,
                                             SqlIdentifierSemantics platformSemantics, boolean resolvedTableIdentity) {
        // Resolved names are compared exactly; unresolved ones let the platform decide, for
        // example by applying case folding, whether the source spelling denotes the stored name.
        if (resolvedTableIdentity) {
            return Objects.equals(stored, query);
        }
        return platformSemantics.identifierMatches(stored, SqlIdentifierPart.of(query), kind);
    }

    private static CatalogIdentity catalogIdentity(DbObject dbObject) {
        // The parent FQN is split into its identifier parts, read from the right: for a column
        // whose parent is db.sales.orders, the name is orders, the schema sales and the database
        // db.
        final List<String> parentParts = TsFqn.fromRaw(dbObject.getParentFqn()).parts().stream()
                .map(TsFqn.IdentifierPart::text)
                .toList();
        if (isColumn(dbObject) && parentParts.size() >= 3) {
            return new CatalogIdentity(
                    parentParts.get(parentParts.size() - 1),
                    parentParts.get(parentParts.size() - 2),
                    parentParts.get(parentParts.size() - 3)
            );
        }

        // For a table with parent db.sales, the name is its own unquoted name, the schema sales
        // and the database db.
        if (!isColumn(dbObject) && parentParts.size() >= 2) {
            return new CatalogIdentity(
                    dbObject.getUnquotedName(),
                    parentParts.get(parentParts.size() - 1),
                    parentParts.get(parentParts.size() - 2)
            );
        }

        // Parents too short to parse fall back to the names stored on the object itself.
        return new CatalogIdentity(
                dbObject.getParentName(),
                dbObject.getSchemaName(),
                dbObject.getDatabaseName()
        );
    }

    private static boolean isColumn(DbObject dbObject) {
        return EntityCategory.TABLE_COLUMNS.getId().equals(dbObject.getObjectType());
    }

    private static String sourceIdentifierForSearch(String sourceIdentifier, SqlIdentifierKind kind,
                                                    SqlIdentifierSemantics platformSemantics) {
        if (sourceIdentifier == null) {
            return null;
        }
        final String catalogName = platformSemantics.toCatalogIdentifier(
                SqlIdentifierPart.of(sourceIdentifier), kind);
        return catalogIdentifierForSearch(catalogName, kind, platformSemantics);
    }

    private static String catalogIdentifierForSearch(String catalogName, SqlIdentifierKind kind,
                                                     SqlIdentifierSemantics platformSemantics) {
        if (catalogName == null) {
            return null;
        }
        // A name stays bare only if the platform can write it unquoted and folding does not change
        // it; if folding maps to upper case, ORDERS stays bare while orders gets quoted so the
        // search keeps its exact case.
        if (platformSemantics.canWriteBareIdentifier(catalogName, kind)
                && Objects.equals(platformSemantics.foldIdentifier(catalogName, false, kind), catalogName)) {
            return catalogName;
        }
        return platformSemantics.quoteIdentifier(catalogName);
    }

    private record CatalogIdentity(String name, String schema, String database) {
    }
}
