/*
 * Starts the whole application from test-config.yml on a local port and drives the Teradata
 * plug-in over plain HTTP. It first creates a connection through the connection-info JSON-RPC
 * endpoint. It then posts a hand-built multipart CSV import that names that connection, and
 * finally tests the same connection form; both paths must end in the missing-driver message. rpc
 * wraps call and requires a success envelope, while call only requires HTTP 200 and returns the
 * whole envelope so that an expected error can be inspected.
 */
package com.quabevel.pro.platform.teradata;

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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The Teradata plug-in through the started program: no Teradata server or driver is here, so a CSV import
 * goes as far as the connection.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class TeradataJobsTest {
    /**
     * Static, so the application starts once for the class and every request below targets the
     * port it reports after startup.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BOUNDARY = "teradata-boundary";

    @Test
    void csvImportReachesTheTeradataInsertUpToItsConnection() throws Exception {
        // The same map feeds both create_connection_info and test_connect_by_form, so both steps
        // see identical host, credentials and database.
        var connection = Map.of("name", "td", "platform", "Teradata", "connectionProperties",
                Map.of("host", "td.example.test", "user", "dbc", "password", "dbc", "database", "sales"));
        // rpc fails the test if the response carries an error; the id it returns becomes the
        // connectionId form part.
        var created = rpc("create_connection_info", Map.of("connection_info", connection));
        // The params part names table orders in database sales and declares one nullable INTEGER
        // column id, matching the single value in the CSV body.
        var params = MAPPER.writeValueAsString(Map.of("tableName", "orders", "connectionOverrides", Map.of("database", "sales"),
                "schema", List.of(Map.of("name", "id", "type", Map.of("name", "INTEGER"), "nullable", true))));

        // The body holds three parts: connectionId, params, and the file rows.csv with the one
        // line "1". Each part opens with "--" plus BOUNDARY, and the whole body closes with "--"
        // BOUNDARY "--". The boundary must equal the one in the Content-Type header, or the server
        // cannot split the parts.
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + APP.getLocalPort() + "/api/data-insert"))
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(part("connectionId", created.path("id").asText())
                        + part("params", params) + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; "
                        + "filename=\"rows.csv\"\r\nContent-Type: text/csv\r\n\r\n1\n\r\n--" + BOUNDARY + "--\r\n")).build(),
                HttpResponse.BodyHandlers.ofString());

        // No status code is checked here; the import must get far enough to need a connection, and
        // the body is shown if the check fails.
        assertTrue(response.body().contains("The Teradata plug-in brings no Teradata driver"), response.body());

        // call rather than rpc, because an error envelope is expected here.
        var tested = call("test_connect_by_form", Map.of("connection_form", connection)).path("error");
        // The error still arrives with HTTP 200, as call asserts, carrying -32001 as its code.
        assertEquals(-32001, tested.path("code").asInt(), tested.toString());
        assertTrue(tested.path("message").asText().contains("The Teradata plug-in brings no Teradata driver"), tested.toString());
    }

    /**
     * The value is inserted as is, with no escaping, so it must not contain a boundary line.
     */
    private static String part(String name, String value) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    private static JsonNode rpc(String method, Map<String, ?> params) throws Exception {
        var result = call(method, params);
        assertTrue(result.path("error").isMissingNode(), result.toString());
        return result.path("result");
    }

    /**
     * Posts a JSON-RPC 2.0 envelope with the fixed id 1 to the connection-info endpoint; the body
     * is parsed before the status check, so a body that is not JSON fails at readTree.
     */
    private static JsonNode call(String method, Map<String, ?> params) throws Exception {
        var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/connection-info"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        var result = MAPPER.readTree(response.body());
        assertEquals(200, response.statusCode(), response.body());
        return result;
    }
}
