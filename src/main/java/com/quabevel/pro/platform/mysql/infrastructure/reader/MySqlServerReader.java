/*
 * Builds the MySQL server properties from two SHOW VARIABLES queries, one for GLOBAL scope and one
 * for SESSION scope, each limited to a fixed list of names. readVariables turns each result into a
 * map from lower-cased name to value. readServerProperties takes the server-wide values (version
 * comment, lower_case_table_names, system time zone) from the global map only. scoped builds the
 * same per-scope settings from each of the two maps. A variable the server does not report is
 * absent from its map and ends up null in the properties.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlLowerCaseTableNames;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlScopedServerProperties;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlServerProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the server properties shown on the server node. SHOW VARIABLES is used rather than
 * {@code @@variables} because it leaves out the variables a server lacks (MariaDB has no
 * sql_require_primary_key) instead of failing.
 */
public final class MySqlServerReader {
    /**
     * A parenthesized list spliced directly into the IN clause of the SHOW statement, so every
     * name must stay quoted and comma-separated. Adding a name here only fetches it; a matching
     * get call is also needed to use the value.
     */
    private static final String VARIABLE_NAMES = "('version_comment', 'lower_case_table_names', 'system_time_zone', "
            + "'sql_mode', 'character_set_server', 'collation_server', 'default_storage_engine', "
            + "'max_allowed_packet', 'sql_require_primary_key', 'time_zone')";

    private MySqlServerReader() {
    }

    /**
     * The global map is read before the session map, and both go through the same context
     * provider. lower_case_table_names is trimmed before parsing, so " 1" becomes 1 and is then
     * mapped by fromCodeOrThrow. A non-numeric value makes parseInt throw NumberFormatException.
     */
    public static MySqlServerProperties readServerProperties(MetadataReaderContext context) {
        Map<String, String> global = readVariables("GLOBAL", context);
        Map<String, String> session = readVariables("SESSION", context);
        String lowerCaseTableNames = global.get("lower_case_table_names");
        return MySqlServerProperties.builder()
                .withVersionComment(global.get("version_comment"))
                .withLowerCaseTableNames(lowerCaseTableNames == null ? null
                        : MySqlLowerCaseTableNames.fromCodeOrThrow(Integer.parseInt(lowerCaseTableNames.trim())))
                .withSystemTimeZone(global.get("system_time_zone"))
                .withGlobal(scoped(global))
                .withSession(scoped(session))
                .build();
    }

    /**
     * Column 0 is taken as the variable name and column 1 as the value. Names are lower-cased with
     * an English locale, so the lower-case key look-ups match whatever case the server returns,
     * regardless of the default locale. A null value stays null rather than becoming the text
     * "null", and a later row with the same name replaces the earlier one.
     */
    private static Map<String, String> readVariables(String scope, MetadataReaderContext context) {
        var variables = new HashMap<String, String>();
        context.getProvider()
                .getSingleResultRows("SHOW %s VARIABLES WHERE Variable_name IN %s".formatted(scope, VARIABLE_NAMES),
                        context.getAbortedSource())
                .forEach(row -> variables.put(String.valueOf(row.getByIndex(0)).toLowerCase(Locale.ENGLISH),
                        row.getByIndex(1) == null ? null : String.valueOf(row.getByIndex(1))));
        return variables;
    }

    /**
     * Called once with the global map and once with the session map, so both scopes follow the
     * same parsing rules.
     */
    private static MySqlScopedServerProperties scoped(Map<String, String> variables) {
        // max_allowed_packet is trimmed and parsed as a long, so "67108864" gives 67108864.
        // Non-numeric text throws NumberFormatException.
        String maxAllowedPacket = variables.get("max_allowed_packet");
        // sql_require_primary_key becomes true for "ON" in any case or for "1". Any other reported
        // value, such as "OFF" or "0", gives false, and an unreported variable gives null.
        String requirePrimaryKey = variables.get("sql_require_primary_key");
        return MySqlScopedServerProperties.builder()
                .withSqlMode(variables.get("sql_mode"))
                .withCharacterSet(variables.get("character_set_server"))
                .withCollation(variables.get("collation_server"))
                .withDefaultStorageEngine(variables.get("default_storage_engine"))
                .withMaxAllowedPacket(maxAllowedPacket == null ? null : Long.valueOf(maxAllowedPacket.trim()))
                .withRequirePrimaryKey(requirePrimaryKey == null ? null
                        : "ON".equalsIgnoreCase(requirePrimaryKey) || "1".equals(requirePrimaryKey))
                .withTimeZone(variables.get("time_zone"))
                .build();
    }
}
