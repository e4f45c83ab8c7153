/*
 * Builds Redshift catalog SQL text for counting and listing the tables, views and materialized
 * views of one schema, each method returning a query string. Each query is assembled through
 * PostgresPlatformScriptBuilder, with caller-supplied escapeValue passed to it and schema and
 * database names added through literal(...). Every method filters by the schema name; the
 * materialized view queries also filter by the database name taken from the schema FQN. Optional
 * parts of a query are switched on or off by boolean flags. The shared derived table mv_table maps
 * each materialized view to the ordinary tables its rewrite rule depends on, so callers can either
 * hide those backing tables or report them.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular;

import static com.quabevel.pro.platform.api.sql.sqlgenerator.MetadataSqlUtil.appendNameFilter;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLE_CATEGORIES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.VIEW_CATEGORIES;
import static com.quabevel.pro.platform.postgres.base.infrastructure.postgres.reader.objectwithcolumns.PostgresPlatformObjectWithColumnsReaderSql.getRelKinds;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.postgres.base.core.sql.PostgresPlatformScriptBuilder;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util.RedshiftFqnList;

import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RedshiftObjectWithColumnsReaderSql {
    private static final Logger log = LoggerFactory.getLogger(RedshiftObjectWithColumnsReaderSql.class);

    private RedshiftObjectWithColumnsReaderSql() {
        // hide public constructor
    }

    /**
     * Returns one row per object type ('VIEW', 'MATERIALIZED VIEW' or 'BASE TABLE') with its count
     * in cnt; relkind 'p' falls into the ELSE branch and is counted as 'BASE TABLE'.
     */
    public static String getObjectWithColumnsCountQuery(DbObjectFqn schemaFqn, boolean hideMaterializedViewTables,
            UnaryOperator<String> escapeValue) {
        // The mv_table join and the "mv_table.table_oid IS NULL" condition are guarded by the same
        // hideMaterializedViewTables flag, and the condition refers to the alias that the join
        // creates. Together they form an anti-join that drops every table backing a materialized
        // view in this schema, so with hiding on, a schema with 5 ordinary tables of which 2 back
        // materialized views reports a 'BASE TABLE' count of 3.
        return new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine("    CASE")
                .nwLine("        WHEN c.relkind = 'v' THEN 'VIEW'")
                .nwLine("        WHEN c.relkind = 'm' THEN 'MATERIALIZED VIEW'")
                .nwLine("        ELSE 'BASE TABLE'")
                .nwLine("    END").as("object_type")
                .nwLine("    , count(*)").as("cnt")
                .nwLine("FROM")
                .nwLine("    pg_class c")
                .nwLine("    INNER JOIN pg_namespace s")
                .nwLine("        ON c.relnamespace = s.oid")
                ._if(hideMaterializedViewTables)
                .nwLine("    LEFT JOIN")
                .accept(sb -> appendMaterializedViewTables(sb, schemaFqn))
                .nwLine("        ON mv_table.table_oid = c.oid")
                ._endIf()
                .nwLine("WHERE")
                .nwLine("    s.nspname = ").literal(schemaFqn)
                .nwLine("    AND c.relkind IN ('v', 'm', 'r', 'p')")
                .nwLine("    AND mv_table.table_oid IS NULL", hideMaterializedViewTables)
                .nwLine("GROUP BY")
                .nwLine("    CASE")
                .nwLine("        WHEN c.relkind = 'v' THEN 'VIEW'")
                .nwLine("        WHEN c.relkind = 'm' THEN 'MATERIALIZED VIEW'")
                .nwLine("        ELSE 'BASE TABLE'")
                .nwLine("    END")
                .toString();
    }

    /**
     * Query to retrieve the materialized view count in a schema.
     */
    public static String getMaterializedViewCountQuery(DbObjectFqn schemaFqn, UnaryOperator<String> escapeValue) {
        // Counts rows of stv_mv_info rather than pg_class; getObjectNameOrThrow(DATABASES)
        // requires the schema FQN to carry a database part.
        return new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine("    count(*)").as("cnt")
                .nwLine("FROM")
                .nwLine("    stv_mv_info mv_view")
                .nwLine("WHERE")
                .nwLine("    mv_view.db_name = ").literal(schemaFqn.getObjectNameOrThrow(DATABASES))
                .nwLine("    AND mv_view.schema = ").literal(schemaFqn)
                .toString();
    }

    /**
     * Lists tables or views of the schema in fqnList, narrowed by its object names and by the
     * relkinds getRelKinds(category) returns; readOptions adds the description and
     * category-specific columns.
     */
    public static String getNonMvSql(
            RedshiftFqnList fqnList,
            EntityCategory category,
            boolean readOptions,
            boolean hideMaterializedViewTables,
            UnaryOperator<String> escapeValue) {
        // isTable and isView choose which option columns and joins are added, so a category that
        // is neither gets only the description.
        boolean isTable = category.is(TABLE_CATEGORIES);
        boolean isView = category.is(VIEW_CATEGORIES);

        // pg_class is joined again as cls_dsc to find the OID of the pg_class catalog itself, so
        // the description matches only rows attached to relations. objsubid = 0 keeps the relation
        // comment and excludes column comments. pg_get_late_binding_view_cols() returns one row
        // per column and needs the column definition list given here; DISTINCT reduces it to one
        // row per view, so a non-null lbv.view_name marks a view created with no schema binding.
        // The mv_table filter at the end depends on the join added under the same flag. ORDER BY
        // is emitted only when fqnList.isList() is true.
        return new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine("    trim(c.relname) AS relname", hideMaterializedViewTables, "    c.relname")
                ._if(readOptions)
                .nwLine("    , dsc.description")
                .nwLine("    , c.reldiststyle", isTable)
                .nwLine("    , v.definition AS source", isView)
                .nwLine("    , (lbv.view_name IS NOT NULL) AS is_no_schema_binding", isView)
                ._endIf()
                .nwLine("FROM")
                .nwLine("    pg_class c")
                .nwLine("    INNER JOIN pg_namespace s")
                .nwLine("        ON c.relnamespace = s.oid")
                ._if(readOptions)
                .nwLine("    INNER JOIN pg_class cls_dsc")
                .nwLine("        ON cls_dsc.relname = 'pg_class'")
                .nwLine("    LEFT JOIN pg_description dsc")
                .nwLine("        ON dsc.objoid = c.oid")
                .nwLine("        AND dsc.classoid = cls_dsc.oid")
                .nwLine("        AND dsc.objsubid = 0")

                .nwLine("    LEFT JOIN pg_views v", isView)
                .nwLine("        ON v.viewname = c.relname", isView)
                .nwLine("        AND v.schemaname = s.nspname", isView)
                ._endIf()
                ._if(isView && readOptions)
                .nwLine("    LEFT JOIN (")
                .nwLine("        SELECT DISTINCT")
                .nwLine("            view_name")
                .nwLine("        FROM")
                .nwLine("            pg_get_late_binding_view_cols() cols(")
                .nwLine("                schema_name name")
                .nwLine("                , view_name name")
                .nwLine("                , column_name name")
                .nwLine("                , column_type character varying")
                .nwLine("                , column_position integer")
                .nwLine("            )")

                .nwLine("         WHERE")
                .nwLine("              schema_name = ").literal(fqnList.getSchemaFqn())
                .nwLine(sb -> appendNameFilter(sb,
                        "              AND view_name",
                        fqnList.getObjectNames()))

                .nwLine("    ) lbv")
                .nwLine("         ON lbv.view_name = c.relname")
                ._endIf()
                ._if(hideMaterializedViewTables)
                .nwLine("    LEFT JOIN")
                .accept(sb -> appendMaterializedViewTables(sb, fqnList.getSchemaFqn()))
                .nwLine("        ON mv_table.table_oid = c.oid")
                ._endIf()
                .nwLine("WHERE")
                .nwLine("    s.nspname = ").literal(fqnList.getSchemaFqn())
                .nwLine(sb -> appendNameFilter(sb, "    AND c.relname", fqnList.getObjectNames()))
                .nwLnFm("    AND c.relkind IN (%s)", getRelKinds(category))
                .nwLine("    AND mv_table.table_oid IS NULL", hideMaterializedViewTables)
                .nwLine("ORDER BY", fqnList.isList())
                .nwLine("    c.relname", fqnList.isList())
                .toString();
    }

    /**
     * Returns one row per materialized view, or, with readBackingTables, one row per view and
     * backing table: a view over 2 tables yields 2 rows, and a view whose mv_table lookup finds
     * nothing still yields one row with null table columns because of the LEFT JOIN.
     */
    public static String getMaterializedViewListQuery(
            RedshiftFqnList mvFqns, boolean readProperties, boolean readBackingTables, UnaryOperator<String> escapeValue) {
        // The backing-table join matches on trim(mv_view.name) because mv_table exposes trimmed
        // view names.
        return new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine("    mv_view.name")
                ._if(readProperties)
                .nwLine("    , mv_view.is_stale")
                .nwLine("    , mv_view.owner_user_name")
                .nwLine("    , mv_view.state")
                .nwLine("    , mv_view.autorewrite")
                .nwLine("    , mv_view.autorefresh")
                ._endIf()
                ._if(readBackingTables)
                .nwLine("    , trim(mv_table.table_schema)").as("table_schema")
                .nwLine("    , trim(mv_table.table_name)").as("table_name")
                ._endIf()
                .nwLine("FROM")
                .nwLine("    stv_mv_info mv_view")
                ._if(readBackingTables)
                .nwLine("    LEFT JOIN")
                .accept(sb -> appendMaterializedViewTables(sb, mvFqns.getSchemaFqn()))
                .nwLine("        ON mv_table.view_name = trim(mv_view.name)")
                ._endIf()
                .nwLine("WHERE")
                .nwLine("    mv_view.db_name = ").literal(mvFqns.getSchemaFqn().getObjectNameOrThrow(DATABASES))
                .nwLine("    AND mv_view.schema = ").literal(mvFqns.getSchemaFqn())
                .nwLine(sb -> appendNameFilter(sb, "    AND mv_view.name", mvFqns.getObjectNames()))
                .toString();
    }

    /**
     * Appends only the parenthesised derived table aliased mv_table; the caller writes the
     * preceding join keyword and the ON clause that uses view_name or table_oid.
     */
    private static void appendMaterializedViewTables(ScriptBuilder sb, DbObjectFqn schemaFqn) {
        // Starting from stv_mv_info for this database and schema, each view is located in pg_class
        // by trimmed schema and name, then linked through its pg_rewrite rule to pg_depend rows.
        // Those rows must originate in pg_rewrite, reference pg_class entries and have deptype
        // 'n'; only referenced relations with relkind 'r' are kept. The referenced table may sit
        // in any schema, which is why ref_ns supplies table_schema. DISTINCT collapses repeated
        // dependency rows for the same view and table pair.
        sb
                .nwLine("    (")
                .nwLine("        SELECT DISTINCT")
                .nwLine("            trim(mv_info.name)").as("view_name")
                .nwLine("            , ref.oid").as("table_oid")
                .nwLine("            , ref_ns.nspname").as("table_schema")
                .nwLine("            , ref.relname").as("table_name")
                .nwLine("        FROM")
                .nwLine("            stv_mv_info mv_info")
                .nwLine("            INNER JOIN pg_namespace mv_ns")
                .nwLine("                ON mv_ns.nspname = trim(mv_info.schema)")
                .nwLine("            INNER JOIN pg_class mv")
                .nwLine("                ON mv.relnamespace = mv_ns.oid")
                .nwLine("                AND mv.relname = trim(mv_info.name)")
                .nwLine("            INNER JOIN pg_rewrite r")
                .nwLine("                ON r.ev_class = mv.oid")
                .nwLine("            INNER JOIN pg_class rewrite_catalog")
                .nwLine("                ON rewrite_catalog.relname = 'pg_rewrite'")
                .nwLine("            INNER JOIN pg_class class_catalog")
                .nwLine("                ON class_catalog.relname = 'pg_class'")
                .nwLine("            INNER JOIN pg_depend d")
                .nwLine("                ON d.classid = rewrite_catalog.oid")
                .nwLine("                AND d.objid = r.oid")
                .nwLine("                AND d.refclassid = class_catalog.oid")
                .nwLine("                AND d.deptype = ").literal("n")
                .nwLine("            INNER JOIN pg_class ref")
                .nwLine("                ON ref.oid = d.refobjid")
                .nwLine("                AND ref.relkind = 'r'")
                .nwLine("            INNER JOIN pg_namespace ref_ns")
                .nwLine("                ON ref_ns.oid = ref.relnamespace")
                .nwLine("        WHERE")
                .nwLine("            mv_info.db_name = ").literal(schemaFqn.getObjectNameOrThrow(DATABASES))
                .nwLine("            AND mv_info.schema = ").literal(schemaFqn)
                .nwLine("    ) mv_table");
    }
}
