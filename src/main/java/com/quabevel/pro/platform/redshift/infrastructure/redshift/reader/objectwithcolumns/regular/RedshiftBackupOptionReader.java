/*
 * Reads whether each table of one schema is marked for backup and returns a map from table name to
 * that flag. readBackupOptions builds a parameterized catalog query. While the SQL is built it
 * collects the bind values in placeholder order: the schema name first, then any object names that
 * appendNameFilter adds. It then checks for an abort and binds those values on a prepared
 * statement from the provider's JDBC connection. Each row becomes one map entry. A RedshiftFqnList
 * without names reads every table of the schema.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;
import com.quabevel.pro.platform.postgres.base.core.sql.PostgresPlatformScriptBuilder;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util.RedshiftFqnList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads the BACKUP option of tables from stv_tbl_perm (one row per slice; any slice tells). The names go in as
 * parameters on the provider's JDBC connection, since the data provider runs SQL text only.
 */
final class RedshiftBackupOptionReader {

    private RedshiftBackupOptionReader() {
    }

    /**
     * Keys are parsed from the trimmed relname with the context's quoter, and a value is true when
     * backup is nonzero. A table with no stv_tbl_perm row gets no entry, so no rows give an empty
     * map. A SQLException becomes a DataProviderException.
     */
    static Map<DbObjectName, Boolean> readBackupOptions(RedshiftFqnList tables, MetadataReaderContext context) {
        // The binding loop relies on this list matching the ? placeholders one for one: the schema
        // name for n.nspname, then each object name.
        var values = new ArrayList<String>();
        values.add(tables.getSchemaFqn().getUnquotedNameOrThrow());
        // DISTINCT folds the per-slice rows into one row per table and backup value.
        var sql = new PostgresPlatformScriptBuilder(context.getEscapeValue())
                .append("SELECT DISTINCT")
                .nwLine("    trim(c.relname)").as("relname")
                .nwLine("    , p.backup")
                .nwLine("FROM")
                .nwLine("    pg_catalog.stv_tbl_perm p")
                .nwLine("    INNER JOIN pg_catalog.pg_class c")
                .nwLine("        ON c.oid = p.id")
                .nwLine("    INNER JOIN pg_catalog.pg_namespace n")
                .nwLine("        ON n.oid = c.relnamespace")
                .nwLine("WHERE")
                .nwLine("    n.nspname = ?")
                .nwLine(sb -> appendNameFilter(sb, "    AND c.relname", tables.getObjectNames(), values))
                .toString();
        // The abort check runs before the statement is prepared, so an aborted read never sends
        // the query.
        var abortedSource = context.getAbortedSource();
        if (abortedSource != null) {
            abortedSource.checkAborted();
        }
        var result = new HashMap<DbObjectName, Boolean>();
        // Try-with-resources closes the statement; the connection it came from is left open.
        try (var statement = context.getProvider().getMetadata().getConnection().prepareStatement(sql)) {
            // JDBC parameter indexes start at 1. With a schema and two names, values 0, 1 and 2
            // bind to placeholders 1, 2 and 3.
            for (int i = 0; i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
            try (var row = statement.executeQuery()) {
                while (row.next()) {
                    // The backup column is read as a Number so any integer type works. If two rows
                    // ever carry the same name, the later put wins.
                    result.put(DbObjectNameUtil.readDbObjectName(row.getString("relname"), context.getQuoter()),
                            ((Number) row.getObject("backup")).intValue() != 0);
                }
            }
        } catch (SQLException e) {
            throw new DataProviderException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * "column = ?" for one name and "column IN (?, ?)" for more, with the unquoted names added to values; null
     * names (a whole-schema read) add no filter.
     */
    private static void appendNameFilter(ScriptBuilder sb, String column, @Nullable List<DbObjectName> names,
            List<String> values) {
        // A null list adds no filter. An empty list makes repeat receive -1, which throws
        // IllegalArgumentException.
        if (names != null) {
            // Three names give "    AND c.relname IN (?, ?, ?)": one "?" plus two ", ?".
            sb.append(column + (names.size() == 1 ? " = ?" : " IN (?" + ", ?".repeat(names.size() - 1) + ")"));
            // Names go in unquoted and in list order, so they line up with the placeholders just
            // written.
            names.forEach(name -> values.add(name.getUnquotedName()));
        }
    }
}
