/*
 * Starts the whole program from the test configuration and posts a JSON-RPC get_connection_strings
 * call for a Db2 connection form to /api/rpc/connection-info, then checks the first string
 * returned. The test sends the same form twice, once asking for sensitive data and once not. The
 * helper fails the test whenever the reply has an error member, so the assertions only ever see a
 * result.
 */
package com.quabevel.pro.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The Db2 plug-in's connection strings through the started program's connection-info RPC; no server is needed.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class Db2JobsTest {
    /**
     * The Dropwizard extension starts this once for the class, and getLocalPort gives the port the
     * helper posts to.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void theConnectionStringCarriesTheFormsSettingsAndTheCredentialsOnlyWhenAsked() throws Exception {
        // No port is given, so both expected strings show 50001 for the port. The booleans go out
        // as JSON booleans and appear as false and true in the URL.
        var form = Map.of("name", "db2", "platform", "Db2", "connectionProperties", Map.of("host", "db2.example.test",
                "user", "alice", "password", "secret", "database", "SAMPLE", "schema", "SALES",
                "ssl_connection", false, "autocommit", true));

        assertEquals("jdbc:db2://db2.example.test:50001/SAMPLE:sslConnection=false;currentSchema=SALES;"
                        + "autocommit=true;connectionTimeout=0;user=alice;password=secret",
                strings(form, true).path("strings").get(0).asText());
        // Without sensitive data, the string keeps its trailing semicolon and drops both the user
        // and the password.
        assertEquals("jdbc:db2://db2.example.test:50001/SAMPLE:sslConnection=false;currentSchema=SALES;"
                        + "autocommit=true;connectionTimeout=0;",
                strings(form, false).path("strings").get(0).asText());
    }

    private static JsonNode strings(Map<String, ?> form, boolean includeSensitiveData) throws Exception {
        // The fixed id of 1 is harmless because each request uses a new client and waits for its
        // own reply.
        var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", "get_connection_strings",
                "params", Map.of("connection_form", form, "include_sensitive_data", includeSensitiveData)));
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/connection-info"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        var result = MAPPER.readTree(response.body());
        // The whole reply becomes the failure message, so a server-side error shows up in the test
        // report.
        assertTrue(result.path("error").isMissingNode(), result.toString());
        return result.path("result");
    }
}
