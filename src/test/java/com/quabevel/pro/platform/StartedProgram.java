/*
 * Test helper around a started Dropwizard application. rpc sends JSON-RPC 2.0 requests to the
 * application's local HTTP port, and mcpClient opens MCP clients on that same port. refresh chains
 * rpc and result, and result fails the test on any error member. node and labels then walk the
 * children arrays of the JSON that comes back, without sending further requests.
 */
package com.quabevel.pro.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.mcp.core.EnglishJsonSchemaValidator;
import com.quabevel.mcp.core.McpServlet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The platform tests' calls on the program they start: JSON-RPC over HTTP, MCP, and the database tree's nodes. */
public record StartedProgram(DropwizardAppExtension<?> app) {
    /**
     * One shared mapper writes every request body and parses every response, and it is also handed
     * to the MCP client's schema validator.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    public JsonNode rpc(String service, String method, Map<String, ?> params) throws Exception {
        // Every request carries id 1, so replies cannot be told apart by id; each call instead
        // blocks until its own response arrives.
        var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + app.getLocalPort() + "/api/rpc/" + service))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The body is parsed whatever the HTTP status, so a JSON-RPC failure reaches the caller as
        // an error member for result to check.
        return MAPPER.readTree(response.body());
    }

    /** An initialized MCP client of the program; the caller closes it. */
    public McpSyncClient mcpClient() {
        var client = McpClient.sync(HttpClientStreamableHttpTransport.builder("http://localhost:" + app.getLocalPort())
                        .endpoint(McpServlet.PATH).build())
                .requestTimeout(Duration.ofSeconds(30))
                .jsonSchemaValidator(new EnglishJsonSchemaValidator(MAPPER))
                .build();
        // The MCP handshake is done before the client is returned, so callers can call tools at
        // once.
        client.initialize();
        return client;
    }

    public JsonNode refresh(String connectionId, JsonNode node) throws Exception {
        // The node's id field is sent as a long, and a node without an id sends 0 through asLong;
        // lazy_refresh is always true here.
        return result(rpc("db-tree", "refresh_node", Map.of("connection_id", connectionId,
                "node_id", node.path("id").asLong(), "lazy_refresh", true)));
    }

    public static JsonNode result(JsonNode response) {
        // A response with an error member fails the test, with the whole response as the message;
        // otherwise the result member is returned, or a missing node if there is none.
        assertTrue(response.path("error").isMissingNode(), response.toString());
        return response.path("result");
    }

    /** The first node of this label at any depth below the given one. */
    public static JsonNode node(JsonNode parent, String label) {
        for (var child : parent.path("children")) {
            // The search is depth first: a child's whole subtree is searched before its later
            // siblings, so when two nodes match, the one that comes first in document order wins.
            var found = child.path("label").asText().equals(label) ? child : node(child, label);
            if (!found.isMissingNode()) {
                return found;
            }
        }
        // This is also reached when the parent has no children array, because iterating a missing
        // node yields nothing.
        return MissingNode.getInstance();
    }

    public static List<String> labels(JsonNode node) {
        var labels = new ArrayList<String>();
        // Only direct children are listed, in array order.
        node.path("children").forEach(child -> labels.add(child.path("label").asText()));
        return labels;
    }
}
