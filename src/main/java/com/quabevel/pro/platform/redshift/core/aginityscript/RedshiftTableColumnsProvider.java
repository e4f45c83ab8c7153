/*
 * Reads the columns of one table from the Postgres-style system catalogs that Redshift exposes.
 * getColumns builds the query in getColumnsQuery and runs it through rowsProvider, which returns
 * rows of two strings: schema name, then column name. It groups the rows by schema in query order,
 * and resolve picks one schema's list. Without a schema, the query matches the current schema or a
 * visible temporary schema, and temporary columns win. Every name embedded in the query is first
 * lowercased by convertCaseSensitiveValue.
 */
package com.quabevel.pro.platform.redshift.core.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.TableColumnsProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.metadata.QuerySingleResultRowsProvider;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.postgres.base.core.sql.PostgresPlatformScriptBuilder;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class RedshiftTableColumnsProvider implements TableColumnsProvider {

    /**
     * Declares both selected catalog columns, nspname and attname, as strings; their order must
     * match SCHEMA_NAME_INDEX and COLUMN_NAME_INDEX.
     */
    private static final List<Class> COLUMN_TYPES = List.of(String.class, String.class);

    private static final int SCHEMA_NAME_INDEX = 0;
    private static final int COLUMN_NAME_INDEX = 1;

    /**
     * Must agree with the 'pg_temp_%' pattern in appendOwnerPredicate, because resolve uses it to
     * recognise the rows that pattern admitted.
     */
    private static final String TEMPORARY_SCHEMA_PREFIX = "pg_temp_";

    private final QuerySingleResultRowsProvider<SQLException> rowsProvider;
    private final SqlQuoterContainer quoterContainer;
    private final UnaryOperator<String> escapeValue;

    public RedshiftTableColumnsProvider(
            QuerySingleResultRowsProvider<SQLException> rowsProvider,
            SqlQuoterContainer quoterContainer,
            UnaryOperator<String> escapeValue) {
        this.rowsProvider = rowsProvider;
        this.quoterContainer = quoterContainer;
        this.escapeValue = escapeValue;
    }

    @Override
    public List<Column> getColumns(
            Map<EntityCategory, DbObjectName> parentNames,
            DbObjectName tableName) throws SQLException {
        // The platform quoter turns each raw attname into a DbObjectName for the returned Column.
        SqlQuoter quoter = quoterContainer.getPlatformSqlQuoter();
        // A LinkedHashMap keeps schemas in the ORDER BY nspname order, and columns keep attnum
        // order within each schema; this is what makes resolve's "first" fallback predictable. No
        // rows gives an empty map and an empty result.
        return resolve(
                rowsProvider.readSingleResultRows(getColumnsQuery(parentNames.get(EntityCategory.SCHEMAS), tableName), COLUMN_TYPES)
                        .stream()
                        .collect(Collectors.groupingBy(
                                m -> m.get(SCHEMA_NAME_INDEX),
                                LinkedHashMap::new,
                                Collectors.mapping(
                                        m -> new Column(DbObjectNameUtil.readDbObjectName(m.get(COLUMN_NAME_INDEX), quoter)),
                                        Collectors.toList()))));
    }

    @Override
    public String convertCaseSensitiveValue(SqlQuoterContainer quoterContainer, String value) {
        // Lowercases every value regardless of the quoter, using the JVM default locale, so
        // "Orders" is looked up as "orders".
        return value.toLowerCase(Locale.getDefault());
    }

    /**
     * Table and schema names are written through literal(), so they pass through escapeValue
     * rather than being concatenated raw.
     */
    String getColumnsQuery(@Nullable DbObjectName schemaName, DbObjectName tableName) {
        var builder = new PostgresPlatformScriptBuilder(escapeValue)
                .append("SELECT")
                .nwLine("    n.nspname")
                .nwLine("    , a.attname")
                .nwLine("FROM")
                .nwLine("    pg_catalog.pg_class c")
                .nwLine("    INNER JOIN pg_catalog.pg_namespace n")
                .nwLine("        ON n.oid = c.relnamespace")
                .nwLine("    INNER JOIN pg_catalog.pg_attribute a")
                .nwLine("        ON a.attrelid = c.oid")
                .nwLine("WHERE")
                .nwLine("    c.relname = ")
                .literal(toCatalogName(tableName))
                .nwLine("AND");
        // attnum > 0 skips system columns and NOT attisdropped skips dropped ones. Ordering by
        // nspname then attnum is what the grouping in getColumns relies on.
        return appendOwnerPredicate(builder, schemaName)
                .nwLine("AND")
                .nwLine("    a.attnum > 0")
                .nwLine("AND")
                .nwLine("    NOT a.attisdropped")
                .nwLine("ORDER BY")
                .nwLine("    n.nspname")
                .nwLine("    , a.attnum")
                .toString();
    }

    /**
     * With a schema given, only that exact lowercased schema matches. Without one, both the
     * current schema and any temporary schema visible to the session can match, so more than one
     * group may come back.
     */
    private ScriptBuilder appendOwnerPredicate(ScriptBuilder builder, @Nullable DbObjectName schemaName) {
        if (schemaName != null) {
            return builder.nwLine("    n.nspname = ").literal(toCatalogName(schemaName));
        }
        return builder.nwLine("    (")
                .nwLine("        n.nspname = current_schema()")
                .nwLine("        OR")
                .nwLine("        (n.nspname LIKE 'pg_temp_%' AND pg_catalog.pg_table_is_visible(c.oid))")
                .nwLine("    )");
    }

    // A visible temporary table takes precedence over the table in the current schema.
    private static List<Column> resolve(Map<String, List<Column>> columnsBySchema) {
        // Returns the first group whose schema starts with pg_temp_, otherwise the first group,
        // otherwise an empty list. For example, {public=[a, b], pg_temp_3=[x]} gives [x],
        // {public=[a]} gives [a], and {} gives [].
        return columnsBySchema.entrySet()
                .stream()
                .filter(e -> e.getKey().startsWith(TEMPORARY_SCHEMA_PREFIX))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseGet(() -> columnsBySchema.values()
                        .stream()
                        .findFirst()
                        .orElse(List.of()));
    }

    /**
     * Uses the unquoted name, so any quoting of the identifier never reaches the catalog literal.
     */
    private String toCatalogName(DbObjectName name) {
        return convertCaseSensitiveValue(quoterContainer, name.getUnquotedName());
    }
}
