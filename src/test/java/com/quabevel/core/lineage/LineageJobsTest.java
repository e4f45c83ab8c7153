/*
 * Starts the whole application once from test-config.yml and calls the get_lineage JSON-RPC method
 * over HTTP to check that bad seeds are refused with the expected codes. getLineage wraps a raw
 * seed JSON fragment in a JSON-RPC 2.0 request, asserts HTTP 200 and returns the parsed body.
 * Refusals are therefore read from the body's error object, not from the status.
 */
package com.quabevel.core.lineage;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** get_lineage of the started program over POST /api/rpc/lineage. */
@ExtendWith(DropwizardExtensionsSupport.class)
class LineageJobsTest {
    /**
     * The field is static, so DropwizardExtensionsSupport starts the application once for the
     * whole class, and APP.getLocalPort gives the port it listens on.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void unknownDomainAndEmptySeedAreRefusedWithTheirCodes() throws Exception {
        final var unknown = getLineage("{\"nowhere\":{}}");
        // The error carries a numeric code at its top level and a named reason under data.code.
        // The message argument prints the whole reply when an assertion fails.
        assertEquals(-4000, unknown.path("error").path("code").asInt(), unknown.toString());
        assertEquals("UNKNOWN_DOMAIN", unknown.path("error").path("data").path("code").asText(), unknown.toString());

        // An empty seed object names no domain at all and is refused as INVALID_SEED; only the
        // named code is checked here.
        final var empty = getLineage("{}");
        assertEquals("INVALID_SEED", empty.path("error").path("data").path("code").asText(), empty.toString());
    }

    private static JsonNode getLineage(final String seed) throws Exception {
        // The seed is pasted in unescaped, so callers must pass well-formed JSON for the request
        // to parse.
        final var body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"get_lineage\",\"params\":{\"seed\":" + seed + "}}";
        final var response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/lineage"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Refusals also come back as 200, so this only checks that the call reached the method and
        // was answered.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }
}
