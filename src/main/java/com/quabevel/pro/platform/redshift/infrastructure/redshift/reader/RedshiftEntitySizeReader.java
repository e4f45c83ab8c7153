/*
 * Computes storage sizes in bytes for Redshift databases, schemas and tables by building catalog
 * SQL, running it through the context's provider and turning each returned row into a
 * name-to-bytes entry. Each public method chooses a query builder and a filter: none, one FQN, or
 * a list of names. getDatabaseSizeQuery writes its own SQL, while the schema and object queries
 * plug header, WHERE and GROUP BY fragments into the shared getSizeQuery template. A size is the
 * block count times 1048576, and the single-object methods return the first value of the resulting
 * map.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.MetadataSqlUtil;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.postgres.base.core.sql.PostgresPlatformScriptBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RedshiftEntitySizeReader {

    private static final Logger log = LoggerFactory.getLogger(RedshiftEntitySizeReader.class);

    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private RedshiftEntitySizeReader() {
    }

    public static Map<DbObjectName, Long> getDatabaseSizes(MetadataReaderContext context) {
        return getDatabaseSizes(null, context);
    }

    /**
     * The FQN becomes a WHERE on db.datname, and rows are grouped by that name, so at most one row
     * matches. findFirst returns its byte count, or an empty Optional when the database has no
     * blocks.
     */
    public static Optional<Long> getDatabaseSize(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        return getDatabaseSizes(databaseFqn, context).values().stream()
                .findFirst();
    }

    public static Map<DbObjectName, Long> getSchemaSizes(MetadataReaderContext context) {
        // A null schema drops the name filter and instead excludes schemas whose lowercased name
        // matches the pg_temp_ pattern.
        return getObjectSizes(getSchemaSizeQuery(null, context.getEscapeValue()), context);
    }

    public static Optional<Long> getSchemaSize(DbObjectFqn schemaFqn, MetadataReaderContext context) {
        return getObjectSizes(getSchemaSizeQuery(schemaFqn, context.getEscapeValue()), context).values().stream()
                .findFirst();
    }

    public static Map<DbObjectName, Long> getObjectSizes(DbObjectFqn schemaFqn, MetadataReaderContext context) {
        return getObjectSizes(getObjectSizeQuery(schemaFqn, null, context.getEscapeValue()), context);
    }

    public static Map<DbObjectName, Long> getObjectSizes(DbObjectFqn schemaFqn, List<DbObjectName> objectNames,
        MetadataReaderContext context) {
        return getObjectSizes(getObjectSizeQuery(schemaFqn, objectNames, context.getEscapeValue()), context);
    }

    public static Optional<Long> getObjectSize(DbObjectFqn objectFqn, MetadataReaderContext context) {
        // Splits the object FQN into its parent schema and its own name, then reuses the list
        // variant with a one-element list.
        return getObjectSizes(objectFqn.getParentFqnOrThrow(), List.of(objectFqn.getObjectNameOrThrow()), context)
                .values().stream()
                .findFirst();
    }

    // =================================================================================================================
    // PRIVATE
    // =================================================================================================================

    private static Map<DbObjectName, Long> getDatabaseSizes(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        return getObjectSizes(getDatabaseSizeQuery(databaseFqn, context.getEscapeValue()), context);
    }

    private static Map<DbObjectName, Long> getObjectSizes(String query, MetadataReaderContext context) {
        // Rows with a null bytes column are dropped before collecting, and names are read through
        // the context's quoter. Collectors.toMap throws IllegalStateException if two rows yield
        // the same name. The cast requires the bytes value to arrive as a Long.
        return context.getProvider().getSingleResultRows(query, context.getAbortedSource()).stream()
                .filter(row -> row.getByName("bytes") != null)
                .collect(Collectors.toMap(
                        row -> DbObjectNameUtil.readDbObjectNameOrThrow(row, "object_name", context.getQuoter()),
                        row -> (Long) row.getByName("bytes")));
    }

    /**
     * Unlike the schema and object queries, this one joins stv_tbl_perm to pg_database and matches
     * blocks on both table id and slice. The WHERE is emitted only for a non-null databaseFqn.
     * Example: 3 matching blocks give 3 * 1048576 = 3145728 bytes.
     */
    private static String getDatabaseSizeQuery(DbObjectFqn databaseFqn, UnaryOperator<String> escapeValue) {
        return new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine("    trim(db.datname)").as("object_name")
                .nwLine("    , count(bl.blocknum) * 1048576").as("bytes") // block size 1048576
                .nwLine("FROM")
                .nwLine("    pg_catalog.stv_tbl_perm p")
                .nwLine("    INNER JOIN pg_catalog.pg_database db")
                .nwLine("        ON p.db_id = db.oid")
                .nwLine("    INNER JOIN pg_catalog.stv_blocklist bl")
                .nwLine("        ON bl.tbl = p.id")
                .nwLine("        AND bl.slice = p.slice")
                ._if(databaseFqn != null)
                .nwLine("WHERE")
                .nwLine("    db.datname = ").literal(databaseFqn)
                ._endIf()
                .nwLine("GROUP BY")
                .nwLine("    db.datname")
                .toString();
    }

    private static String getSchemaSizeQuery(DbObjectFqn schemaFqn, UnaryOperator<String> escapeValue) {
        return getSizeQuery(
                sb -> sb.append("    trim(n.nspname)").as("object_name"),
                sb -> sb
                        ._if(schemaFqn != null)
                        .append("    n.nspname = ").literal(schemaFqn)
                        ._else()
                        .append("    lower(n.nspname) NOT LIKE 'pg_temp_%%'") // supress system temp schemas
                        ._endIf()
                        .accept(RedshiftEntitySizeReader::excludeAutogeneratedTables),
                sb -> sb
                        .append("GROUP BY")
                        .nwLine("    n.nspname"),
                escapeValue);
    }

    private static String getObjectSizeQuery(DbObjectFqn schemaFqn, @Nullable List<DbObjectName> objectNames,
                                             UnaryOperator<String> escapeValue) {
        return getSizeQuery(
                sb -> sb.append("    trim(c.relname)").as("object_name"),
                sb -> sb
                        .append("    n.nspname = ").literal(schemaFqn)
                        ._if(objectNames != null)
                        .nwLine(filter -> MetadataSqlUtil.appendNameFilter(filter, "    AND c.relname", objectNames))
                        ._else()
                        .accept(RedshiftEntitySizeReader::excludeAutogeneratedTables)
                        ._endIf(),
                sb -> sb
                        .append("GROUP BY")
                        .nwLine("    c.relname"),
                escapeValue);
    }

    /**
     * Removes relations listed as dependents with deptype 'i' in pg_depend, where classid equals
     * the oid of pg_class itself; these are relations with an internal dependency on another
     * object. The fragment starts with AND, so it can only follow an existing predicate.
     */
    private static void excludeAutogeneratedTables(ScriptBuilder sb) {
        sb
                .nwLine("    AND c.oid NOT IN (")
                .nwLine("        SELECT DISTINCT")
                .nwLine("            dep.objid -- exclude autogenerated tables")
                .nwLine("        FROM")
                .nwLine("            pg_catalog.pg_depend dep")
                .nwLine("            INNER JOIN pg_catalog.pg_class class_catalog")
                .nwLine("                ON class_catalog.relname = 'pg_class'")
                .nwLine("        WHERE")
                .nwLine("            dep.classid = class_catalog.oid")
                .nwLine("            AND dep.deptype = ").literal("i")
                .nwLine("    )");
    }

    /**
     * Template for schema and object sizes: pg_class is joined to its namespace and to
     * stv_blocklist by table oid, and the caller's header, WHERE predicate and GROUP BY are
     * inserted in that order. The fixed relkind = 'r' condition keeps only ordinary tables, so
     * views and other relation kinds never receive a size.
     */
    private static String getSizeQuery(
        Consumer<ScriptBuilder> headerProvider,
        Consumer<ScriptBuilder> conditionProvider,
        Consumer<ScriptBuilder> groupByProvider,
        UnaryOperator<String> escapeValue) {
        return new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine(headerProvider)
                .nwLine("    , count(bl.blocknum) * 1048576").as("bytes") // block size 1048576
                .nwLine("FROM")
                .nwLine("    pg_catalog.pg_class c")
                .nwLine("    INNER JOIN pg_catalog.pg_namespace n")
                .nwLine("        ON n.oid = c.relnamespace")
                .nwLine("    INNER JOIN pg_catalog.stv_blocklist bl")
                .nwLine("        ON bl.tbl = c.oid")
                .nwLine("WHERE")
                .nwLine(conditionProvider)
                .nwLine("    AND c.relkind = 'r'")
                .nwLine(groupByProvider)
                .toString();
    }
}
