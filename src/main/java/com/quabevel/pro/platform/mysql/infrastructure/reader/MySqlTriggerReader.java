package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.infrastructure.reader.ProviderResultRowUtil;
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
        String query = new MySqlScriptBuilder(context.getEscapeValue())
                .append("SELECT").nwLine("    trigger_name")
                .nwLine("    , action_statement").nwLine("    , action_timing").nwLine("    , event_manipulation")
                .nwLine("    , action_order").nwLine("    , definer").nwLine("    , created").nwLine("    , sql_mode")
                .nwLine("    , character_set_client").nwLine("    , collation_connection")
                .nwLine("    , database_collation")
                .nwLine("FROM").nwLine("    information_schema.triggers")
                .nwLine("WHERE").nwLine("    event_object_schema = ").literal(tableFqn.getParentFqnOrThrow())
                .nwLine("    AND event_object_table = ").literal(tableFqn)
                .nwLine("ORDER BY").nwLine("    trigger_name")
                .toString();
        return context.getProvider().getSingleResultRows(query, context.getAbortedSource()).stream()
                .map(row -> MySqlTrigger.builder()
                        .withFqn(MySqlTrigger.fqn(tableFqn,
                                DbObjectNameUtil.readDbObjectNameOrThrow(row, "trigger_name", context.getQuoter())))
                        .withProperties(MySqlTriggerProperties.builder()
                                .withDefinition((String) row.getByName("action_statement"))
                                .withTiming((String) row.getByName("action_timing"))
                                .withEvent((String) row.getByName("event_manipulation"))
                                .withActionOrder(ProviderResultRowUtil.readIntOrThrow(row, "action_order"))
                                .withDefiner((String) row.getByName("definer"))
                                .withCreated(ProviderResultRowUtil.readTimestamp(row, "created"))
                                .withSqlMode((String) row.getByName("sql_mode"))
                                .withCharacterSetClient((String) row.getByName("character_set_client"))
                                .withCollationConnection((String) row.getByName("collation_connection"))
                                .withDatabaseCollation((String) row.getByName("database_collation"))
                                .build())
                        .build())
                .toList();
    }
}
