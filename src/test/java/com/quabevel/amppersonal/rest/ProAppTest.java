/*
 * Starts ProApp once for the class from test-config.yml and drives it the way a client would.
 * WebSocket tests use /command and /liveedit, and the other tests use HTTP on /api/version,
 * /api/mcp and the JSON-RPC services under /api/rpc/<service>. All tests share one running app, so
 * a preference change made by one test stays in effect for the others; the MCP test turns its
 * preference back on in a finally block for that reason. Every blocking wait has a 10-second
 * timeout, so a silent server fails the test instead of hanging it.
 */
package com.quabevel.amppersonal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The program started in-process from its own start class, as the README command starts it. */
@ExtendWith(DropwizardExtensionsSupport.class)
class ProAppTest {
    /**
     * DropwizardExtensionsSupport finds this field, and because it is static the app is started
     * once before the tests and stopped after them.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A client for each test instance; rpc builds its own because it is static.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void commandChannelAnswersPing() throws Exception {
        // Completed by the first text frame that arrives, which should be the answer to ping.
        final var answer = new CompletableFuture<String>();
        final var socket = http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + APP.getLocalPort() + "/command"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
                        answer.complete(data.toString());
                        // Returning null marks the message as handled; no further message is
                        // requested, since only one answer is needed.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        socket.sendText("{\"type\":\"ping\"}", true);
        // Waiting on answer also covers the send, whose future is not awaited.
        assertEquals("{\"type\":\"pong\"}", answer.get(10, TimeUnit.SECONDS));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
    }

    @Test
    void liveEditClientsOnOneAssetSeeEachOthersMessages() throws Exception {
        final var received = new CompletableFuture<String>();
        // The first client only sends, and the future it is given is never read.
        final var first = liveEdit(new CompletableFuture<>());
        final var second = liveEdit(received);
        first.sendText("{\"type\":\"join\",\"assetId\":\"a1\"}", true).get(10, TimeUnit.SECONDS);
        second.sendText("{\"type\":\"join\",\"assetId\":\"a1\"}", true).get(10, TimeUnit.SECONDS);
        // A completed sendText only means the frame went out, so this pause gives the server time
        // to register both joins before the edit is sent.
        Thread.sleep(200);
        first.sendText("{\"type\":\"edit\",\"assetId\":\"a1\",\"payload\":{\"text\":\"select 1\"}}", true);
        // received can only be completed by the second client, so the edit must have been relayed
        // from the first.
        final var message = MAPPER.readTree(received.get(10, TimeUnit.SECONDS));
        assertEquals("edit", message.path("type").asText());
        assertEquals("select 1", message.path("payload").path("text").asText());
    }

    private WebSocket liveEdit(final CompletableFuture<String> firstEdit) throws Exception {
        return http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + APP.getLocalPort() + "/liveedit"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
                        // Only frames that contain an "edit" type complete the future; any other
                        // text is skipped.
                        if (data.toString().contains("\"edit\"")) {
                            firstEdit.complete(data.toString());
                        }
                        // Asks for the next message; without it the listener would get no more
                        // frames after this one.
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void jsonRpcServiceAnswersInsideTheGracePeriodAndRefusesUnknownMethod() throws Exception {
        // a fresh installation is inside its grace period, so the licence filter lets other services answer
        final var drivers = rpc("driver", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"list_drivers\",\"params\":{}}");
        assertTrue(drivers.path("result").isArray(), drivers.toString());

        final var unknown = rpc("driver", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"no_such_method\",\"params\":{}}");
        // -32601 is the JSON-RPC 2.0 code for a method that does not exist.
        assertEquals(-32601, unknown.path("error").path("code").asInt(), unknown.toString());
    }

    @Test
    void versionIsServedUnderApi() throws Exception {
        final var response = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/version")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        // The version body is JSON, and its product field names the edition.
        assertEquals("PRO", MAPPER.readTree(response.body()).path("product").asText());
    }

    @Test
    void templateConnectionsAreNotAvailableInThisEdition() throws Exception {
        final var refused = rpc("connection-info", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"list_template_info\",\"params\":{}}");
        assertEquals("Template connections are not available in this edition",
                refused.path("error").path("message").asText(), refused.toString());
        // The same refusal must come from the objectstore service for both updating and removing a
        // template.
        for (final String call : List.of("\"update_template_info\",\"params\":{\"template_info\":{\"id\":\"t1\",\"name\":\"t\"}}",
                "\"remove_template_info\",\"params\":{\"id\":\"t1\",\"version\":1}")) {
            final var objectStore = rpc("objectstore-connection-info", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":" + call + "}");
            assertEquals("Template connections are not available in this edition",
                    objectStore.path("error").path("message").asText(), objectStore.toString());
        }
    }

    @Test
    void theMcpServerIsSwitchedOffAndOnByItsPreference() throws Exception {
        assertEquals(200, mcpInitialize());
        try {
            // Turning the preference off makes /api/mcp answer 404, and the finally block switches
            // it back on even if the assertion fails.
            rpc("preference", setValue("\"mcp.enabled\",\"value\":false"));
            assertEquals(404, mcpInitialize());
        } finally {
            rpc("preference", setValue("\"mcp.enabled\",\"value\":true"));
        }
        assertEquals(200, mcpInitialize());

        // Zero is below the range of 1 to 2147483646, one less than Integer.MAX_VALUE, and the
        // error message carries the setting's label in front of the range.
        final var refused = rpc("preference", setValue("\"mcp.max-bytes\",\"value\":0"));
        assertEquals(-32001, refused.path("error").path("code").asInt(), refused.toString());
        assertEquals("Max result size (bytes): The value must be between 1 and 2147483646",
                refused.path("error").path("message").asText());
    }

    /**
     * The argument is spliced in after "id":, so "\"mcp.enabled\",\"value\":false" gives params of
     * {"id":"mcp.enabled","value":false}.
     */
    private static String setValue(final String idAndValue) {
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"set_value\",\"params\":{\"id\":" + idAndValue + "}}";
    }

    /**
     * Posts an MCP initialize request that accepts JSON or an event stream, throws the body away
     * and returns only the status code.
     */
    private int mcpInitialize() throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/mcp"))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
                        + "\"params\":{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{},"
                        + "\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * Requires HTTP 200 even for a JSON-RPC error, because errors come back in the body; the body
     * is passed to the assertion so a failure shows it.
     */
    static JsonNode rpc(final String service, final String body) throws Exception {
        final var response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/" + service))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }
}
