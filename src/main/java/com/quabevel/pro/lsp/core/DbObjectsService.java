/*
 * Lists tables or columns as DbObjects. Both public methods give read a MetadataReader; read opens
 * a DataProvider for the document's platform instance, runs the reader on its DatabaseMetaData and
 * closes the provider. Filter names are unquoted and then escaped as LIKE patterns before JDBC
 * sees them. Each result row becomes one DbObject whose parentFqn is built by fqn.
 */
package com.quabevel.pro.lsp.core;

import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;

import jakarta.inject.Inject;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tables and columns of a document's connection, read from the JDBC metadata of that connection. The filter's
 * database is passed as the JDBC catalog and its schema as the schema; names may come quoted. A connection that
 * can't be read gives no objects, so completion and hover go on without them.
 */
public class DbObjectsService {
    private static final Logger log = LoggerFactory.getLogger(DbObjectsService.class);
    /**
     * Passed to getTables so only tables and views are listed.
     */
    private static final String[] TABLE_TYPES = {"TABLE", "VIEW"};

    private final SqlToolsProvider sqlToolsProvider;

    @Inject
    public DbObjectsService(final SqlToolsProvider sqlToolsProvider) {
        this.sqlToolsProvider = sqlToolsProvider;
    }

    /** The tables, or with the TABLE_COLUMNS type the columns of all tables, in the filter's scope. */
    public Stream<DbObject> getDbObjects(final Document doc, final DbObjectFilter filter) {
        // Columns are read with no table name, so the columns of every table in scope come back.
        return EntityCategory.TABLE_COLUMNS.equals(filter.getObjectType())
                ? read(doc, metadata -> columns(metadata, filter, null))
                : read(doc, metadata -> tables(metadata, filter));
    }

    /** The columns of the table named {@code parentName} in the filter's scope. */
    public Stream<DbObject> getDbObjectsByParentName(final Document doc, final DbObjectFilter filter,
                                                     final String parentName) {
        // parentName is unquoted and escaped, so a name such as my_table matches only itself and
        // not myXtable.
        return read(doc, metadata -> columns(metadata, filter, parentName));
    }

    private Stream<DbObject> read(final Document doc, final MetadataReader reader) {
        final Optional<CommonPlatformInstance> instance = sqlToolsProvider.getPlatformInstance(doc);
        // A document with no platform instance gives an empty stream without touching any
        // connection.
        if (instance.isEmpty()) {
            return Stream.empty();
        }
        // The reader copies rows into a List before the provider closes, so the returned stream
        // never reads from closed metadata.
        try (DataProvider provider = instance.get().createDataProvider(Map.of(),
                DataProviderCreationOptions.USE_CACHED_CONNECTIONS)) {
            return reader.read(provider.getMetadata()).stream();
        } catch (SQLException | RuntimeException e) {
            // SQLException from the reader and RuntimeException alike end in a warning and an
            // empty stream.
            log.warn("Couldn't read database objects of connection {}", instance.get().getConnectionId(), e);
            return Stream.empty();
        }
    }

    private static List<DbObject> tables(final DatabaseMetaData metadata, final DbObjectFilter filter)
            throws SQLException {
        final List<DbObject> result = new ArrayList<>();
        // A null dbName passes null as the JDBC catalog, which leaves the catalog unnarrowed; the
        // table name pattern is % for all tables.
        try (ResultSet set = metadata.getTables(unquote(filter.getDbName()),
                pattern(unquote(filter.getSchemaName()), metadata), "%", TABLE_TYPES)) {
            while (set.next()) {
                final String database = set.getString("TABLE_CAT");
                final String schema = set.getString("TABLE_SCHEM");
                final String name = set.getString("TABLE_NAME");
                // A table's parentFqn joins database and schema, dropping null parts. Its
                // parentName is the schema, or the database where the driver reports no schema.
                result.add(DbObject.builder()
                        .name(name)
                        .unquotedName(name)
                        .extraText(set.getString("TABLE_TYPE"))
                        .parentFqn(fqn(database, schema))
                        .parentName(schema != null ? schema : database)
                        .schemaName(schema)
                        .databaseName(database)
                        .objectType(EntityCategory.TABLES.getId())
                        .build());
            }
        }
        return result;
    }

    private static List<DbObject> columns(final DatabaseMetaData metadata, final DbObjectFilter filter,
                                          @Nullable final String tableName) throws SQLException {
        final List<DbObject> result = new ArrayList<>();
        // A null tableName lists the columns of every table, as getDbObjects needs.
        final String table = tableName == null ? "%" : pattern(unquote(tableName), metadata);
        try (ResultSet set = metadata.getColumns(unquote(filter.getDbName()),
                pattern(unquote(filter.getSchemaName()), metadata), table, "%")) {
            while (set.next()) {
                final String database = set.getString("TABLE_CAT");
                final String schema = set.getString("TABLE_SCHEM");
                final String parent = set.getString("TABLE_NAME");
                final String name = set.getString("COLUMN_NAME");
                // ORDINAL_POSITION is read with getInt, which gives 0 for an SQL NULL; parentFqn
                // includes the table, as in db.public.orders.
                result.add(DbObject.builder()
                        .name(name)
                        .unquotedName(name)
                        .extraText(set.getString("TYPE_NAME"))
                        .position(set.getInt("ORDINAL_POSITION"))
                        .parentFqn(fqn(database, schema, parent))
                        .parentName(parent)
                        .schemaName(schema)
                        .databaseName(database)
                        .objectType(EntityCategory.TABLE_COLUMNS.getId())
                        .build());
            }
        }
        return result;
    }

    /** Parts holding a dot or quote are quoted, so the FQN splits back into the same parts. */
    private static String fqn(final String... parts) {
        // For parts db, null and a.b the result is db."a.b": the null is dropped and the dotted
        // part quoted. A part x"y becomes "x""y".
        return Stream.of(parts).filter(Objects::nonNull)
                .map(part -> part.contains(".") || part.contains("\"")
                        ? "\"" + part.replace("\"", "\"\"") + "\"" : part)
                .collect(Collectors.joining("."));
    }

    @Nullable
    private static String unquote(@Nullable final String name) {
        // Only a name of two or more characters wrapped in matching double quotes or backticks is
        // unwrapped, and doubled inner quotes become single. So `a``b` gives a`b, while "abc`
        // stays as is.
        if (name != null && name.length() >= 2) {
            final char quote = name.charAt(0);
            if ((quote == '"' || quote == '`') && name.charAt(name.length() - 1) == quote) {
                final String q = String.valueOf(quote);
                return name.substring(1, name.length() - 1).replace(q + q, q);
            }
        }
        return name;
    }

    /** JDBC takes schema and table names as LIKE patterns, so their wildcards are escaped to match literally. */
    @Nullable
    private static String pattern(@Nullable final String name, final DatabaseMetaData metadata) throws SQLException {
        final String escape = metadata.getSearchStringEscape();
        // With no escape string from the driver the name goes through unescaped, so _ and % still
        // act as wildcards.
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        // The escape itself is doubled first, or the escapes added for _ and % would be doubled
        // too; with escape \ the name a_b% becomes a\_b\%.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    @FunctionalInterface
    private interface MetadataReader {
        /**
         * Declares SQLException so the lambdas can call JDBC directly and read does the catching.
         */
        List<DbObject> read(DatabaseMetaData metadata) throws SQLException;
    }
}
