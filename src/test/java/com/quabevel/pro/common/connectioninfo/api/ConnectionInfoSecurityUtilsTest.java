/*
 * Checks how the secret fields of a connection's properties are restored from the stored ones, or
 * kept out, under user-and-password security.
 */
package com.quabevel.pro.common.connectioninfo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConnectionInfoSecurityUtilsTest {
    /**
     * The properties as saved, including the password that requests usually leave out.
     */
    private static final Map<String, Object> STORED = Map.of("host", "db", "user", "u", "password", "p");

    @Test
    void theStoredSecretComesBackUnlessTheRequestChangedIt() {
        var sent = new LinkedHashMap<String, Object>(Map.of("host", "db2", "user", "u"));
        // Only host is listed as changed, so the stored password is put back into the request's
        // properties.
        assertEquals(Map.of("host", "db2", "user", "u", "password", "p"), ConnectionInfoSecurityUtils
                .addBackSecureFields(sent, STORED, Set.of("host"), SecurityParameters.USER_AND_PASSWORD));
        // Here the password counts as changed but the request carries none, so the stored one is
        // not restored and it stays absent.
        assertEquals(Map.of("host", "db2", "user", "u"), ConnectionInfoSecurityUtils
                .addBackSecureFields(sent, STORED, Set.of("password"), SecurityParameters.USER_AND_PASSWORD));
    }

    @Test
    void connectionStringsWithoutSensitiveDataKeepUserAndPasswordOut() {
        var connection = new ConnectionInfoRepresentation();
        // Filtering removes both user and password, so the connection starts without them.
        connection.setConnectionProperties(ConnectionInfoSecurityUtils.filterSecuredOrSensitiveInfo(
                Map.of("user", "u", "password", "p"), SecurityParameters.USER_AND_PASSWORD));
        var stored = new ConnectionInfoRepresentation();
        stored.setConnectionProperties(new LinkedHashMap<>(STORED));

        ConnectionInfoSecurityUtils.addBackUnsecuredOnCopyingConnectionStringFields(connection, stored,
                SecurityParameters.USER_AND_PASSWORD);

        // Only host is copied back from the stored properties; user and password stay out.
        assertEquals(Map.of("host", "db"), connection.getConnectionProperties());
    }
}
