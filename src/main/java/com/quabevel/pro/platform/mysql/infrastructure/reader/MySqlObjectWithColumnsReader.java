/*
 * Reads MySQL tables and views, or their counts, from information_schema, with the database and
 * object names bound as parameters. Public entry points either scope a query to a whole database
 * or group requested FQNs by parent database and run one query per group. A script builder writes
 * each query while appendWhere fills the parameter list in placeholder order. MySqlCatalogQuery
 * then runs the query and maps its rows to model objects, telling tables from views by two
 * complementary table_type conditions.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlTableProperties;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlViewProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlScriptBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Reads tables and views from information_schema.tables; views get their definition from
 * information_schema.views. Both MySQL and MariaDB report views, including system views, by a
 * table_type ending in VIEW; every other table_type is a table.
 */
public final class MySqlObjectWithColumnsReader {
    /**
     * The two conditions are exact complements, so each row counts as either a view, with a type
     * such as VIEW or SYSTEM VIEW, or a table, such as BASE TABLE.
     */
    private static final String VIEW_CONDITION = "t.table_type LIKE '%VIEW'";
    private static final String TABLE_CONDITION = "t.table_type NOT LIKE '%VIEW'";

    private MySqlObjectWithColumnsReader() {
    }

    public static Optional<MySqlTable> readTable(DbObjectFqn tableFqn, MetadataReaderContext context) {
        // A one-element batch; a table that is not found gives an empty Optional.
        return readTablesByFqns(List.of(tableFqn), context).stream().findFirst();
    }

    public static Optional<MySqlView> readView(DbObjectFqn viewFqn, MetadataReaderContext context) {
        return readViewsByFqns(List.of(viewFqn), context).stream().findFirst();
    }

    public static List<MySqlTable> readTablesForDatabase(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        // A list with no object FQNs leaves out the name filter and reads every table of the
        // database.
        return readTables(new MySqlFqnList(databaseFqn), context);
    }

    public static List<MySqlView> readViewsForDatabase(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        return readViews(new MySqlFqnList(databaseFqn), context);
    }

    /**
     * Tables of any databases; one query per database.
     */
    public static List<MySqlTable> readTablesByFqns(List<DbObjectFqn> tableFqns, MetadataReaderContext context) {
        // Each FQN's parent must be its database, since grouping uses getParentFqnOrThrow.
        return readByDatabase(tableFqns, context, MySqlObjectWithColumnsReader::readTables);
    }

    public static List<MySqlView> readViewsByFqns(List<DbObjectFqn> viewFqns, MetadataReaderContext context) {
        return readByDatabase(viewFqns, context, MySqlObjectWithColumnsReader::readViews);
    }

    /**
     * Number of tables and of views in the database, under the categories of its kind (system or
     * regular).
     */
    public static Map<EntityCategory, Integer> readObjectCountForDatabase(DbObjectFqn databaseFqn,
            MetadataReaderContext context) {
        // The database's own category decides whether counts go under the system or the regular
        // categories.
        boolean system = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES);
        // The single ? takes the database's unquoted name.
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    SUM(CASE WHEN " + TABLE_CONDITION + " THEN 1 ELSE 0 END)").as("table_count")
                .nwLine("    , SUM(CASE WHEN " + VIEW_CONDITION + " THEN 1 ELSE 0 END)").as("view_count")
                .nwLine("FROM").nwLine("    information_schema.tables t")
                .nwLine("WHERE").nwLine("    t.table_schema = ?")
                .toString();
        // SUM over no rows is NULL, which getInt reads as 0; the query always returns one row.
        return MySqlCatalogQuery.query(query, List.of(databaseFqn.getUnquotedNameOrThrow()), context, row -> {
            var counts = new LinkedHashMap<EntityCategory, Integer>();
            // Tables are put before views, and the LinkedHashMap keeps that order.
            counts.put(system ? EntityCategory.SYSTEM_TABLES : EntityCategory.TABLES, row.getInt("table_count"));
            counts.put(system ? EntityCategory.SYSTEM_VIEWS : EntityCategory.VIEWS, row.getInt("view_count"));
            return counts;
        }).get(0);
    }

    private static List<MySqlTable> readTables(MySqlFqnList fqnList, MetadataReaderContext context) {
        var values = new ArrayList<String>();
        // values starts empty and is filled while the WHERE clause is built, so its order matches
        // the placeholders.
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    t.table_name")
                .nwLine("    , t.table_comment").nwLine("    , t.engine")
                .nwLine("    , t.table_collation").nwLine("    , t.create_time")
                .nwLine("FROM").nwLine("    information_schema.tables t")
                .nwLine("WHERE").nwLine(sb -> appendWhere(sb, fqnList, values))
                .nwLine("    AND " + TABLE_CONDITION)
                .nwLine("ORDER BY").nwLine("    t.table_name")
                .toString();
        // Each row's name is read through the context quoter and joined to the database FQN;
        // engine, collation and create_time are taken as returned, null included.
        return MySqlCatalogQuery.query(query, values, context, row ->
                new MySqlTable(MySqlTable.fqn(fqnList.getDatabaseFqn(), name(row, context)),
                        row.getString("table_comment"),
                        MySqlTableProperties.builder()
                                .withEngine(row.getString("engine"))
                                .withCollation(row.getString("table_collation"))
                                .withCreateTime(row.getTimestamp("create_time"))
                                .build()));
    }

    /**
     * System views have no row in information_schema.views, so they come without properties.
     */
    private static List<MySqlView> readViews(MySqlFqnList fqnList, MetadataReaderContext context) {
        var values = new ArrayList<String>();
        // The LEFT JOIN keeps views that have no information_schema.views row; for those views
        // every v column is null.
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    t.table_name")
                .nwLine("    , v.table_name").as("view_name")
                .nwLine("    , v.view_definition").nwLine("    , v.definer").nwLine("    , v.security_type")
                .nwLine("FROM").nwLine("    information_schema.tables t")
                .nwLine("    LEFT JOIN information_schema.views v")
                .nwLine("        ON v.table_schema = t.table_schema")
                .nwLine("        AND v.table_name = t.table_name")
                .nwLine("WHERE").nwLine(sb -> appendWhere(sb, fqnList, values))
                .nwLine("    AND " + VIEW_CONDITION)
                .nwLine("ORDER BY").nwLine("    t.table_name")
                .toString();
        return MySqlCatalogQuery.query(query, values, context, row ->
                new MySqlView(MySqlView.fqn(fqnList.getDatabaseFqn(), name(row, context)),
                        row.getString("view_name") == null ? null : MySqlViewProperties.builder()
                                .withDefinition(row.getString("view_definition"))
                                .withDefiner(row.getString("definer"))
                                .withSqlSecurity(row.getString("security_type"))
                                .build()));
    }

    private static <T> List<T> readByDatabase(List<DbObjectFqn> fqns, MetadataReaderContext context,
            BiFunction<MySqlFqnList, MetadataReaderContext, List<T>> read) {
        var result = new ArrayList<T>();
        // Groups keep the order in which each database first appears: [db1.a, db2.b, db1.c] runs
        // one query for a and c in db1, then one for b in db2, and each query's rows come sorted
        // by name.
        fqns.stream()
                .collect(Collectors.groupingBy(DbObjectFqn::getParentFqnOrThrow, LinkedHashMap::new, Collectors.toList()))
                .forEach((databaseFqn, objectFqns) ->
                        result.addAll(read.apply(new MySqlFqnList(databaseFqn, null, objectFqns), context)));
        return result;
    }

    private static void appendWhere(ScriptBuilder sb, MySqlFqnList fqnList, List<String> values) {
        // The database parameter is always first; names are added only when objects were
        // requested, in the same order as their placeholders.
        sb.append("    t.table_schema = ?");
        values.add(fqnList.getDatabaseFqn().getUnquotedNameOrThrow());
        if (fqnList.hasFqns()) {
            sb.nwLine(innerSb -> MySqlCatalogQuery.appendNameFilter(innerSb, "    AND t.table_name",
                    fqnList.getObjectNames(), values));
        }
    }

    private static DbObjectName name(ResultSet row, MetadataReaderContext context) throws SQLException {
        // The label table_name reads t.table_name, even in the view query, where v.table_name is
        // aliased view_name.
        return DbObjectNameUtil.readDbObjectName(row.getString("table_name"), context.getQuoter());
    }
}
