/*
 * Reads MySQL schemas from information_schema.schemata and turns each row into a MySqlDatabase
 * carrying its default character set and collation. Both public methods build the same SELECT
 * through getQuery. The single-database read adds a WHERE clause and the list read adds an ORDER
 * BY. Each runs the query on the context's provider with its abort source and maps every row
 * through toDatabase.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlDatabaseProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlScriptBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public final class MySqlDatabaseReader {
    private MySqlDatabaseReader() {
    }

    /**
     * Passes no WHERE clause and orders by schema_name, so the list comes back in the server's
     * name order for all schemas the connection can see.
     */
    public static List<MySqlDatabase> readDatabases(MetadataReaderContext context) {
        return context.getProvider()
            .getSingleResultRows(getQuery(null, sb -> sb.append("ORDER BY").nwLine("    schema_name"),
                context.getEscapeValue()), context.getAbortedSource())
            .stream()
            .map(row -> toDatabase(row, context.getQuoter()))
            .toList();
    }

    /**
     * Filters on schema_name equal to the fqn written as a literal; findFirst yields an empty
     * Optional when no schema row matches.
     */
    public static Optional<MySqlDatabase> readDatabase(DbObjectFqn databaseFqn, MetadataReaderContext context) {
        return context.getProvider()
            .getSingleResultRows(getQuery(sb ->
                    sb.append("WHERE").nwLine("    schema_name = ").literal(databaseFqn),
                null, context.getEscapeValue()), context.getAbortedSource())
            .stream()
            .map(row -> toDatabase(row, context.getQuoter()))
            .findFirst();
    }

    /**
     * The selected column names must stay in step with the names toDatabase reads by name; callers
     * pass null for whichever of the two clauses they do not need.
     */
    private static String getQuery(Consumer<ScriptBuilder> whereProvider, Consumer<ScriptBuilder> orderByProvider,
                                   UnaryOperator<String> escapeValue) {
        return new MySqlScriptBuilder(escapeValue)
            .append("SELECT").nwLine("    schema_name")
            .nwLine("    , default_character_set_name")
            .nwLine("    , default_collation_name")
            .nwLine("FROM").nwLine("    information_schema.schemata")
            .nwLine(whereProvider).nwLine(orderByProvider)
            .toString();
    }

    /**
     * The name goes through readDbObjectNameOrThrow with the connection's quoter; character set
     * and collation are cast straight to String, and a NULL column passes through the cast as
     * null.
     */
    private static MySqlDatabase toDatabase(ProviderResultSet.ProviderResultRow row, SqlQuoter quoter) {
        return new MySqlDatabase(MySqlDatabase.fqn(DbObjectNameUtil.readDbObjectNameOrThrow(row, "schema_name", quoter)),
            MySqlDatabaseProperties.builder()
                .withCharacterSet((String) row.getByName("default_character_set_name"))
                .withCollation((String) row.getByName("default_collation_name"))
                .build());
    }
}
