package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.sql.sqlgenerator.MetadataSqlUtil;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.postgres.base.core.sql.PostgresPlatformScriptBuilder;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util.RedshiftFqnList;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the BACKUP option of tables from stv_tbl_perm (one row per slice; any slice tells).
 */
final class RedshiftBackupOptionReader {

    private RedshiftBackupOptionReader() {
    }

    static Map<DbObjectName, Boolean> readBackupOptions(RedshiftFqnList tables, MetadataReaderContext context) {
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
                .nwLine("    n.nspname = ").literal(tables.getSchemaFqn())
                .nwLine(sb -> MetadataSqlUtil.appendNameFilter(sb, "    AND c.relname", tables.getObjectNames()))
                .toString();
        var result = new HashMap<DbObjectName, Boolean>();
        context.getProvider().getSingleResultRows(sql, context.getAbortedSource()).forEach(row -> result.put(
                DbObjectNameUtil.readDbObjectNameOrThrow(row, "relname", context.getQuoter()),
                ((Number) row.getByName("backup")).intValue() != 0));
        return result;
    }
}
