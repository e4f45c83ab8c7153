package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.infrastructure.reader.ProviderResultRowUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.MetadataSqlUtil;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlTableProperties;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlViewProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlScriptBuilder;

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
    private static final String VIEW_CONDITION = "t.table_type LIKE '%VIEW'";
    private static final String TABLE_CONDITION = "t.table_type NOT LIKE '%VIEW'";

    private MySqlObjectWithColumnsReader() {
    }

    public static Optional<MySqlTable> readTable(DbObjectFqn tableFqn, MetadataReaderContext context) {
        return readTablesByFqns(List.of(tableFqn), context).stream().findFirst();
    }

    public static Optional<MySqlView> readView(DbObjectFqn viewFqn, MetadataReaderContext context) {
        return readViewsByFqns(List.of(viewFqn), context).stream().findFirst();
    }

    public static List<MySqlTable> readTablesForDatabase(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        return readTables(new MySqlFqnList(databaseFqn), context);
    }

    public static List<MySqlView> readViewsForDatabase(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        return readViews(new MySqlFqnList(databaseFqn), context);
    }

    /**
     * Tables of any databases; one query per database.
     */
    public static List<MySqlTable> readTablesByFqns(List<DbObjectFqn> tableFqns, MetadataReaderContext context) {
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
        boolean system = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES);
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    SUM(CASE WHEN " + TABLE_CONDITION + " THEN 1 ELSE 0 END)").as("table_count")
                .nwLine("    , SUM(CASE WHEN " + VIEW_CONDITION + " THEN 1 ELSE 0 END)").as("view_count")
                .nwLine("FROM").nwLine("    information_schema.tables t")
                .nwLine("WHERE").nwLine("    t.table_schema = ").literal(databaseFqn)
                .toString();
        var row = context.getProvider().getSingleRowOrThrow(query, context.getAbortedSource());
        var counts = new LinkedHashMap<EntityCategory, Integer>();
        counts.put(system ? EntityCategory.SYSTEM_TABLES : EntityCategory.TABLES, count(row, "table_count"));
        counts.put(system ? EntityCategory.SYSTEM_VIEWS : EntityCategory.VIEWS, count(row, "view_count"));
        return counts;
    }

    private static List<MySqlTable> readTables(MySqlFqnList fqnList, MetadataReaderContext context) {
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    t.table_name")
                .nwLine("    , t.table_comment").nwLine("    , t.engine")
                .nwLine("    , t.table_collation").nwLine("    , t.create_time")
                .nwLine("FROM").nwLine("    information_schema.tables t")
                .nwLine("WHERE").nwLine(sb -> appendWhere(sb, fqnList))
                .nwLine("    AND " + TABLE_CONDITION)
                .nwLine("ORDER BY").nwLine("    t.table_name")
                .toString();
        return context.getProvider().getSingleResultRows(query, context.getAbortedSource()).stream()
                .map(row -> new MySqlTable(MySqlTable.fqn(fqnList.getDatabaseFqn(), name(row, context)),
                        (String) row.getByName("table_comment"),
                        MySqlTableProperties.builder()
                                .withEngine((String) row.getByName("engine"))
                                .withCollation((String) row.getByName("table_collation"))
                                .withCreateTime(ProviderResultRowUtil.readTimestamp(row, "create_time"))
                                .build()))
                .toList();
    }

    /**
     * System views have no row in information_schema.views, so they come without properties.
     */
    private static List<MySqlView> readViews(MySqlFqnList fqnList, MetadataReaderContext context) {
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    t.table_name")
                .nwLine("    , v.table_name").as("view_name")
                .nwLine("    , v.view_definition").nwLine("    , v.definer").nwLine("    , v.security_type")
                .nwLine("FROM").nwLine("    information_schema.tables t")
                .nwLine("    LEFT JOIN information_schema.views v")
                .nwLine("        ON v.table_schema = t.table_schema")
                .nwLine("        AND v.table_name = t.table_name")
                .nwLine("WHERE").nwLine(sb -> appendWhere(sb, fqnList))
                .nwLine("    AND " + VIEW_CONDITION)
                .nwLine("ORDER BY").nwLine("    t.table_name")
                .toString();
        return context.getProvider().getSingleResultRows(query, context.getAbortedSource()).stream()
                .map(row -> new MySqlView(MySqlView.fqn(fqnList.getDatabaseFqn(), name(row, context)),
                        row.getByName("view_name") == null ? null : MySqlViewProperties.builder()
                                .withDefinition((String) row.getByName("view_definition"))
                                .withDefiner((String) row.getByName("definer"))
                                .withSqlSecurity((String) row.getByName("security_type"))
                                .build()))
                .toList();
    }

    private static <T> List<T> readByDatabase(List<DbObjectFqn> fqns, MetadataReaderContext context,
            BiFunction<MySqlFqnList, MetadataReaderContext, List<T>> read) {
        var result = new ArrayList<T>();
        fqns.stream()
                .collect(Collectors.groupingBy(DbObjectFqn::getParentFqnOrThrow, LinkedHashMap::new, Collectors.toList()))
                .forEach((databaseFqn, objectFqns) ->
                        result.addAll(read.apply(new MySqlFqnList(databaseFqn, null, objectFqns), context)));
        return result;
    }

    private static void appendWhere(ScriptBuilder sb, MySqlFqnList fqnList) {
        sb.append("    t.table_schema = ").literal(fqnList.getDatabaseFqn());
        if (fqnList.hasFqns()) {
            sb.nwLine(innerSb -> MetadataSqlUtil.appendNameFilter(innerSb, "    AND t.table_name", fqnList.getObjectNames()));
        }
    }

    private static DbObjectName name(ProviderResultSet.ProviderResultRow row, MetadataReaderContext context) {
        return DbObjectNameUtil.readDbObjectNameOrThrow(row, "table_name", context.getQuoter());
    }

    // SUM over no rows is NULL.
    private static int count(ProviderResultSet.ProviderResultRow row, String column) {
        Integer count = ProviderResultRowUtil.readInt(row, column);
        return count == null ? 0 : count;
    }
}
