/*
 * Loads every trigger defined on one table by querying information_schema.triggers, with the
 * schema and table names bound as parameters. MySqlScriptBuilder assembles the query text and the
 * table FQN supplies the two names. MySqlCatalogQuery runs the query and maps each row through the
 * given lambda into a MySqlTrigger, whose FQN is the trigger name placed under the table FQN.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.MySqlTrigger;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.property.MySqlTriggerProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlScriptBuilder;

import java.util.List;

/**
 * Reads the triggers of a table from information_schema.triggers.
 */
public final class MySqlTriggerReader {
    private MySqlTriggerReader() {
    }

    public static List<MySqlTrigger> readForTable(DbObjectFqn tableFqn, MetadataReaderContext context) {
        // The column names in the SELECT list must match the getString, getInt and getTimestamp
        // look-ups below. ORDER BY trigger_name keeps the list order stable between reads.
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    trigger_name")
                .nwLine("    , action_statement").nwLine("    , action_timing").nwLine("    , event_manipulation")
                .nwLine("    , action_order").nwLine("    , definer").nwLine("    , created").nwLine("    , sql_mode")
                .nwLine("    , character_set_client").nwLine("    , collation_connection")
                .nwLine("    , database_collation")
                .nwLine("FROM").nwLine("    information_schema.triggers")
                .nwLine("WHERE").nwLine("    event_object_schema = ?")
                .nwLine("    AND event_object_table = ?")
                .nwLine("ORDER BY").nwLine("    trigger_name")
                .toString();
        // Order matters here. The first value binds event_object_schema and the second binds
        // event_object_table, where the schema is the unquoted name of the table FQN's parent.
        var values = List.of(tableFqn.getParentFqnOrThrow().getUnquotedNameOrThrow(), tableFqn.getUnquotedNameOrThrow());
        // Produces one trigger per result row. action_order is read as an int, created as a
        // timestamp and everything else as strings. The trigger name goes through the context's
        // quoter before it is placed under the table FQN.
        return MySqlCatalogQuery.query(query, values, context, row -> MySqlTrigger.builder()
                .withFqn(MySqlTrigger.fqn(tableFqn,
                        DbObjectNameUtil.readDbObjectName(row.getString("trigger_name"), context.getQuoter())))
                .withProperties(MySqlTriggerProperties.builder()
                        .withDefinition(row.getString("action_statement"))
                        .withTiming(row.getString("action_timing"))
                        .withEvent(row.getString("event_manipulation"))
                        .withActionOrder(row.getInt("action_order"))
                        .withDefiner(row.getString("definer"))
                        .withCreated(row.getTimestamp("created"))
                        .withSqlMode(row.getString("sql_mode"))
                        .withCharacterSetClient(row.getString("character_set_client"))
                        .withCollationConnection(row.getString("collation_connection"))
                        .withDatabaseCollation(row.getString("database_collation"))
                        .build())
                .build());
    }
}
