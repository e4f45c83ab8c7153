/*
 * Checks the JDBC URLs and the schema that the Redshift connection info derives from connection
 * parameters and optional overrides.
 */
package com.quabevel.pro.platform.redshift.core.connection.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RedshiftJdbcConnectionInfoTest {

    /**
     * Base parameters with no port; the extra entries are written over them.
     */
    private static BaseConnectionParameters parameters(Map<String, Object> extra) {
        var values = new LinkedHashMap<String, Object>(Map.of("host", "rs.example.test", "user", "awsuser",
                "password", "pw", "database", "Dev", "schema", "sales"));
        values.putAll(extra);
        return new BaseConnectionParameters("rs", null, values, Map.of(), null);
    }

    @Test
    void theRedshiftUrlComesFirstAndThePostgresqlOneSecondWithTheFoldedDatabase() {
        var info = new RedshiftJdbcConnectionInfo(parameters(Map.of()), null);

        // With no port, 5439 is used and the database Dev is lower-cased; the Redshift URL comes
        // first and the PostgreSQL one second, both carrying loginTimeout=60 and the credentials.
        assertEquals(List.of("jdbc:redshift://rs.example.test:5439/dev?loginTimeout=60&user=awsuser&password=pw",
                        "jdbc:postgresql://rs.example.test:5439/dev?loginTimeout=60&user=awsuser&password=pw"),
                info.getConnectionStrings(null).getStrings());
        // The configured schema is kept while the database is the configured one.
        assertEquals("sales", info.getSchema());
    }

    @Test
    void anotherDatabaseDropsTheSchemaAndUnknownOverridesAreRefused() {
        // Port 5440 comes from the parameters; the override replaces the database with a quoted
        // "Other".
        var info = new RedshiftJdbcConnectionInfo(parameters(Map.of("port", 5440)),
                new HashMap<>(Map.of("database", "\"Other\"")));

        // The quotes are dropped and the name is lower-cased; this URL carries nothing after "?".
        assertEquals("jdbc:redshift://rs.example.test:5440/other?",
                info.getConnectStringsAndProperties(null, null).alternatives().get(0).getConnectionString());
        // Overriding the database clears the schema.
        assertEquals(null, info.getSchema());
        // An override key such as warehouse makes the constructor throw.
        assertThrows(QuabevelRuntimeException.class,
                () -> new RedshiftJdbcConnectionInfo(parameters(Map.of()), new HashMap<>(Map.of("warehouse", "w"))));
    }
}
