/*
 * Starts the whole application once and drives its MCP endpoint with the SDK's synchronous
 * streamable-HTTP client. The tests cover the tool list, the enable preference, the catalog folder
 * and asset life cycle with revisions, search, stored connections and the database tools. connect
 * creates and initializes a fresh client before each test, and close shuts it afterwards. ok wraps
 * call, fails the test on a tool error and returns the structured content as JSON. Connections are
 * created through the JSON-RPC API rather than MCP, from environment settings with defaults. Every
 * test shares one application, so each one names its folders, assets and connections with unique
 * to avoid clashes.
 */
package com.quabevel.mcp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The MCP server of the started program, called with the SDK's client. The database tools run against the
 * MySQL-protocol server named by the MYSQL_TEST_* environment variables.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class McpServerTest {
    /**
     * The static field makes DropwizardExtensionsSupport start one application for all tests in
     * the class.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A random UUID without dashes gives each test instance its own 32-character suffix for names.
     */
    private final String unique = UUID.randomUUID().toString().replace("-", "");
    private McpSyncClient client;

    @BeforeEach
    void connect() {
        // The endpoint is McpServlet.PATH on the application's port, requests time out after 30
        // seconds, and tool schemas are checked with EnglishJsonSchemaValidator over MAPPER.
        client = McpClient.sync(HttpClientStreamableHttpTransport.builder("http://localhost:" + APP.getLocalPort())
                        .endpoint(McpServlet.PATH).build())
                .requestTimeout(Duration.ofSeconds(30))
                .jsonSchemaValidator(new EnglishJsonSchemaValidator(MAPPER))
                .build();
        // MCP requires the initialize handshake before tools can be listed or called.
        client.initialize();
    }

    @AfterEach
    void close() {
        client.closeGracefully();
    }

    @Test
    void everyToolIsListedAndTheServerAnswersOnlyWhileEnabled() throws Exception {
        // The set must match exactly, so adding or removing a tool means updating this list.
        assertEquals(Set.of("list_catalog", "get_catalog_asset", "create_catalog_folder", "create_catalog_asset",
                        "update_catalog_folder", "update_catalog_asset", "delete_catalog_folder", "delete_catalog_asset",
                        "search", "list_connections", "browse_db", "execute_sql", "execute_script"),
                client.listTools().tools().stream().map(McpSchema.Tool::name).collect(Collectors.toSet()));

        setEnabled(false);
        try {
            // The request is sent by hand rather than through the SDK client so the raw HTTP
            // status is visible. It carries the JSON and event-stream Accept types that the
            // streamable HTTP transport expects.
            final var initialize = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://localhost:" + APP.getLocalPort() + McpServlet.PATH))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json, text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
                            + "\"params\":{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},"
                            + "\"clientInfo\":{\"name\":\"curl\",\"version\":\"1\"}}}"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(404, initialize.statusCode());
        } finally {
            // Re-enabling in finally keeps the server reachable for the other tests even when the
            // 404 assertion fails.
            setEnabled(true);
        }
    }

    @Test
    void catalogToolsTakeAFolderAndAnAssetThroughTheirLife() {
        final String folder = "@Personal/mcp-" + unique;
        final long folderRevision = revision(ok("create_catalog_folder", Map.of("parent_path", "@Personal", "name", "mcp-" + unique)));
        final long created = revision(ok("create_catalog_asset", Map.of("parent_path", folder, "name", "q.sql", "content", "select 1")));

        assertEquals(List.of("q.sql"), ok("list_catalog", Map.of("path", folder)).path("data").findValuesAsText("name"));
        assertEquals("select 1", ok("get_catalog_asset", Map.of("path", folder + "/q.sql")).path("data").path("content").asText());

        // The update passes the asset's current revision and returns a new one, and that new
        // revision is needed for the later delete.
        final long updated = revision(ok("update_catalog_asset", Map.of("path", folder + "/q.sql", "revision", created, "content", "select 2")));
        // a write based on a revision that is no longer current is refused and changes nothing
        assertTrue(call("update_catalog_asset", Map.of("path", folder + "/q.sql", "revision", created, "content", "select 3")).isError());
        assertEquals("select 2", ok("get_catalog_asset", Map.of("path", folder + "/q.sql")).path("data").path("content").asText());

        // The folder's revision is read just before the rename with get_catalog_asset on the
        // folder path, so the rename is based on whatever revision is current.
        final long renamed = revision(ok("update_catalog_folder", Map.of("path", folder, "revision",
                revision(ok("get_catalog_asset", Map.of("path", folder))), "name", "done-" + unique)));
        assertTrue(folderRevision < renamed);
        final String done = "@Personal/done-" + unique;
        // a folder that still holds an asset is not deleted
        assertTrue(call("delete_catalog_folder", Map.of("path", done, "revision", renamed)).isError());
        // The asset is deleted with its latest revision. Because the refused folder delete changed
        // nothing, renamed is still the folder's current revision for the next call.
        ok("delete_catalog_asset", Map.of("path", done + "/q.sql", "revision", updated));
        ok("delete_catalog_folder", Map.of("path", done, "revision", renamed));
        assertFalse(ok("list_catalog", Map.of("path", "@Personal")).path("data").findValuesAsText("name").contains("done-" + unique));
    }

    @Test
    void searchFindsAnAssetByAWordOfItsContentWithItsCatalogPath() throws Exception {
        // The word is unique to this test, so exactly one asset should match it.
        final String word = "w" + unique;
        ok("create_catalog_folder", Map.of("parent_path", "@Personal", "name", "search-" + unique));
        ok("create_catalog_asset", Map.of("parent_path", "@Personal/search-" + unique, "name", "churn.sql", "content", "select " + word));

        // the index follows catalog changes through events delivered after their transaction
        JsonNode hits = ok("search", Map.of("query", word, "type", "catalog")).path("entries");
        // The loop polls up to 100 times, 50 ms apart, which is about five seconds, and stops at
        // the first non-empty result. If the index is still behind, the size assertion below
        // reports the hits.
        for (int i = 0; i < 100 && hits.isEmpty(); i++) {
            Thread.sleep(50);
            hits = ok("search", Map.of("query", word, "type", "catalog")).path("entries");
        }
        assertEquals(1, hits.size(), hits.toString());
        assertEquals("@Personal/search-" + unique + "/churn.sql", hits.get(0).path("additional_properties").path("catalog_path").asText());
    }

    @Test
    void listConnectionsShowsAStoredConnection() throws Exception {
        final String id = createConnection("list-" + unique);

        // The list also holds connections made by other tests, so the new one is found by its id.
        final JsonNode listed = find(ok("list_connections", Map.of()).path("connections"), "id", id);
        assertEquals("list-" + unique, listed.path("name").asText());
        assertEquals("MySQL", listed.path("platform").asText());
    }

    @Test
    void databaseToolsBrowseRunOneStatementAndRunACatalogScript() throws Exception {
        final String connection = "db-" + unique;
        createConnection(connection);

        // browse_db without a path returns the top nodes, and the "Databases" node's path is then
        // used to list its children.
        final JsonNode databases = find(ok("browse_db", Map.of("connection", connection)).path("nodes"), "name", "Databases");
        assertTrue(databases.path("has_children").asBoolean());
        assertTrue(ok("browse_db", Map.of("connection", connection, "path", databases.path("path").asText()))
                .path("nodes").findValuesAsText("name").contains(env("MYSQL_TEST_DATABASE", "quabevel_test")));

        final var rows = call("execute_sql", Map.of("connection", connection, "sql", "SELECT 1 AS a, 'x' AS b"));
        assertFalse(rows.isError());
        // Structured results give the rows as arrays of values, while the text content shows them
        // as a Markdown table.
        assertEquals("[[1,\"x\"]]", MAPPER.valueToTree(rows.structuredContent()).path("result").path("data").toString());
        assertTrue(text(rows).contains("| 1 | x |"), text(rows));

        // More than one statement is refused with a message that gives the count. A leading "#+src
        // sql" line does not change the count.
        final var twoStatements = call("execute_sql", Map.of("connection", connection, "sql", "SELECT 1; SELECT 2"));
        assertTrue(twoStatements.isError());
        assertTrue(text(twoStatements).startsWith("The input has 2 statements"), text(twoStatements));
        final var srcAndTwo = call("execute_sql", Map.of("connection", connection, "sql", "#+src sql\nSELECT 1; SELECT 2"));
        assertTrue(srcAndTwo.isError());
        assertTrue(text(srcAndTwo).startsWith("The input has 2 statements"), text(srcAndTwo));

        ok("create_catalog_folder", Map.of("parent_path", "@Personal", "name", "scripts-" + unique));
        ok("create_catalog_asset", Map.of("parent_path", "@Personal/scripts-" + unique, "name", "answer.sql",
                "content", "SELECT 42 AS answer"));
        // execute_script loads the asset at the catalog path and runs its SQL on the connection.
        final var script = call("execute_script", Map.of("connection", connection, "path", "@Personal/scripts-" + unique + "/answer.sql"));
        assertEquals("[[42]]", MAPPER.valueToTree(script.structuredContent()).path("result").path("data").toString(), text(script));
    }

    /**
     * Returns the raw result, which may be an error, for tests that expect a refusal.
     */
    private McpSchema.CallToolResult call(final String tool, final Map<String, Object> arguments) {
        return client.callTool(new McpSchema.CallToolRequest(tool, arguments));
    }

    private JsonNode ok(final String tool, final Map<String, Object> arguments) {
        final var result = call(tool, arguments);
        // Boolean.TRUE.equals treats a null isError as success, and the supplier builds the
        // message only on failure.
        assertFalse(Boolean.TRUE.equals(result.isError()), () -> tool + ": " + text(result));
        return MAPPER.valueToTree(result.structuredContent());
    }

    private static long revision(final JsonNode entity) {
        // A reply without a revision gives 0 here rather than failing, because a missing node
        // reads as 0.
        return entity.path("revision").asLong();
    }

    /**
     * Scans the items in order, compares the field as text and returns the first match. If nothing
     * matches it throws an AssertionError listing all items.
     */
    private static JsonNode find(final JsonNode items, final String field, final String value) {
        for (final JsonNode item : items) {
            if (item.path(field).asText().equals(value)) {
                return item;
            }
        }
        throw new AssertionError(field + " " + value + " not in " + items);
    }

    private static String text(final McpSchema.CallToolResult result) {
        // This assumes the first content item is text and throws ClassCastException otherwise.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    /**
     * The preference is written on behalf of the local user, so an auth context is set up first.
     * Resetting it in finally makes sure the context set here is never left behind, even when
     * setValue throws.
     */
    private static void setEnabled(final boolean enabled) {
        final Injector injector = ((ProApp) APP.getApplication()).getInjector();
        final AuthContext authContext = injector.getInstance(AuthContext.class);
        authContext.init(ProUserClientService.LOCAL_USER_ID, ProUserClientService.LOCAL_TOKEN_ID);
        try {
            injector.getInstance(PreferenceService.class).setValue(McpSystemPreferenceContribution.ENABLED.getId(), enabled);
        } finally {
            authContext.reset();
        }
    }

    private static String createConnection(final String name) throws Exception {
        final String body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", "create_connection_info",
                "params", Map.of("connection_info", Map.of("name", name, "platform", "MySQL", "connectionProperties", Map.of(
                        "host", env("MYSQL_TEST_HOST", "127.0.0.1"), "port", env("MYSQL_TEST_PORT", "3306"),
                        "user", env("MYSQL_TEST_USER", "quabevel"), "password", env("MYSQL_TEST_PASSWORD", "quabevel"),
                        "database", env("MYSQL_TEST_DATABASE", "quabevel_test"), "ssl_mode", "DISABLED")))));
        final var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/connection-info"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // A failed call has no result object, so the id reads as empty text and the next assertion
        // prints the reply.
        final String id = MAPPER.readTree(response.body()).path("result").path("id").asText();
        assertFalse(id.isEmpty(), response.body());
        return id;
    }

    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        // A missing or blank variable falls back to the default, so the tests run against a local
        // server without any setup.
        return value == null || value.isBlank() ? fallback : value;
    }
}
