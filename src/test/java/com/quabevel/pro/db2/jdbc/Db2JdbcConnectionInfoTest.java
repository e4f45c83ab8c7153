/*
 * Builds Db2JdbcConnectionInfo directly from BaseConnectionParameters, with no running program,
 * and checks the JDBC URL, the driver properties and the defaults it derives. The parameters
 * helper lays per-test values over a fixed base of host, credentials, ssl_connection and
 * autocommit.
 */
package com.quabevel.pro.db2.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Db2JdbcConnectionInfoTest {

    private static BaseConnectionParameters parameters(Map<String, Object> extra) {
        // The mutable LinkedHashMap copy lets putAll add keys or replace base ones; a key in extra
        // always wins.
        var values = new LinkedHashMap<String, Object>(Map.of("host", "db2.example.test", "user", "alice",
                "password", "secret", "ssl_connection", true, "autocommit", false));
        values.putAll(extra);
        // The queryTimeout of 30 in the fourth argument only shows in the string from
        // getConnectionStrings, after user and password.
        return new BaseConnectionParameters("db2", null, values, Map.of("queryTimeout", 30), null);
    }

    @Test
    void connectionStringCarriesDatabaseSslSchemaAndTimeout() {
        // The schema is given in double quotes and comes back in currentSchema as Sales, without
        // them. Port 50000 replaces the default.
        var info = new Db2JdbcConnectionInfo(parameters(Map.of("database", "SAMPLE", "port", 50000,
                "schema", "\"Sales\"", "connection_timeout", 15)), null);

        var connection = info.getConnectStringsAndProperties(ConnectionStringPurpose.CLIPBOARD, null)
                .alternatives().get(0);
        assertEquals("jdbc:db2://db2.example.test:50000/SAMPLE:sslConnection=true;currentSchema=Sales;"
                + "autocommit=false;connectionTimeout=15;", connection.getConnectionString());
        // For this purpose the credentials go to the properties map, not into the URL.
        assertEquals(Map.of("user", "alice", "password", "secret"), connection.getProperties());
        // the clipboard form adds the driver properties the URL lacks
        assertEquals(List.of("jdbc:db2://db2.example.test:50000/SAMPLE:sslConnection=true;currentSchema=Sales;"
                + "autocommit=false;connectionTimeout=15;user=alice;password=secret;queryTimeout=30"),
                info.getConnectionStrings(null).getStrings());
    }

    @Test
    void defaultsApplyAndUnknownOverridesAreRefused() {
        var info = new Db2JdbcConnectionInfo(parameters(Map.of()), Map.of());
        // With no database, port, schema or timeout given, the URL falls back to BLUDB, 50001,
        // SYSIBM and 0. An empty overrides map is accepted.
        assertEquals("jdbc:db2://db2.example.test:50001/BLUDB:sslConnection=true;currentSchema=SYSIBM;"
                + "autocommit=false;connectionTimeout=0;",
                info.getConnectStringsAndProperties(ConnectionStringPurpose.CLIPBOARD, null).alternatives().get(0)
                        .getConnectionString());
        assertEquals("STANDARD", info.getTrackingAuthenticationMethod());

        // An override key the class does not accept, here warehouse, makes the constructor throw.
        assertThrows(QuabevelRuntimeException.class,
                () -> new Db2JdbcConnectionInfo(parameters(Map.of()), Map.of("warehouse", "w")));
    }
}
