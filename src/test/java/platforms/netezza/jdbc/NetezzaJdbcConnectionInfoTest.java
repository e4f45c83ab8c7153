/*
 * Tests NetezzaJdbcConnectionInfo directly, built from BaseConnectionParameters without a server.
 * The tests cover the URL and its options, which values stay out of the URL as separate properties
 * when a string is made for the clipboard, the driver's default port and database, the name
 * reported as the authentication method, rejection of an unknown security level, and how
 * identifiers are normalized before they are compared.
 */
package platforms.netezza.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetezzaJdbcConnectionInfoTest {

    private static BaseConnectionParameters parameters(Map<String, Object> extra) {
        var values = new LinkedHashMap<String, Object>(Map.of("host", "nz.example.test", "user", "admin",
                "password", "pw", "autocommit", true));
        // putAll runs after the base values, so an extra entry with the same key replaces the
        // default host, user, password or autocommit.
        values.putAll(extra);
        return new BaseConnectionParameters("nz", null, values, Map.of(), null);
    }

    @Test
    void connectionStringWithDatabaseSecurityLevelAndKerberos() {
        // The login_timeout of 30 appears as logintimeout=30000, and the database name with a
        // space is quoted in the URL.
        var info = new NetezzaJdbcConnectionInfo(parameters(Map.of("port", 5480, "database", "sales db",
                "securitylevel", "only_secured", "login_timeout", 30, "isKerberized", true,
                "KrbHostFQDN", "kdc.example.test", "KrbRealm", "EXAMPLE.TEST")), null);

        var connection = info.getConnectStringsAndProperties(ConnectionStringPurpose.CLIPBOARD, null)
                .alternatives().get(0);
        assertEquals("jdbc:netezza://nz.example.test:5480/\"sales db\";allowMultiQueries=true;"
                + "securityLevel=onlySecured;autocommit=true;databasemetadata=true;logintimeout=30000;"
                + "krbSSODelegation=true;", connection.getConnectionString());
        assertEquals(List.of("user", "password", "KrbHostFQDN", "KrbRealm"),
                List.copyOf(connection.getProperties().keySet()));
        assertEquals("kdc.example.test", connection.getProperties().get("KrbHostFQDN"));
        assertEquals("KERBEROS", info.getTrackingAuthenticationMethod());
    }

    @Test
    void withoutPortTheDriverDefaultApplies() {
        // The "schema" entry of ADMIN does not appear in the URL. With no port the host stands
        // alone, and with no database SYSTEM is used.
        var info = new NetezzaJdbcConnectionInfo(parameters(Map.of()), new java.util.HashMap<>(Map.of("schema", "ADMIN")));
        // This string puts user and password in the URL, and with no securitylevel given the level
        // is onlyUnSecured.
        assertEquals(List.of("jdbc:netezza://nz.example.test/SYSTEM;allowMultiQueries=true;"
                        + "securityLevel=onlyUnSecured;autocommit=true;databasemetadata=true;logintimeout=120000;"
                        + "user=admin;password=pw"),
                info.getConnectionStrings(null).getStrings());
        assertEquals("STANDARD", info.getTrackingAuthenticationMethod());
        // An unknown security level is rejected in the constructor, before any connection string
        // is built.
        assertThrows(QuabevelRuntimeException.class,
                () -> new NetezzaJdbcConnectionInfo(parameters(Map.of("securitylevel", "paranoid")), null));
    }

    @Test
    void identifiersCompareInUpperCaseUnlessTheyNeedQuotes() {
        // An unquoted name is upper-cased; a quoted one loses its quotes and keeps its case, as
        // "Sales Db" shows.
        assertEquals("SALES", NetezzaJdbcConnectionInfo.normalizeNetezzaIdentifierToCompare("sales", null));
        assertEquals("Sales Db",
                NetezzaJdbcConnectionInfo.normalizeNetezzaIdentifierToCompare("\"Sales Db\"", null));
        // An empty name falls back to the given DbObjectName, which is upper-cased too.
        assertEquals("SYSTEM",
                NetezzaJdbcConnectionInfo.normalizeNetezzaIdentifierToCompare("", new DbObjectName("system")));
    }
}
